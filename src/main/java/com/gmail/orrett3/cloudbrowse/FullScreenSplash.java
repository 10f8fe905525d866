package com.gmail.orrett3.cloudbrowse;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;
import android.view.WindowManager;

import com.gmail.orrett3.cloudbrowse.Utility.Constants;

public class FullScreenSplash extends ActionBarActivity {
	
	private SharedPreferences preferences;
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The splash shows unless SHOW_SPLASH has been saved as false. A missing preference counts
		// as true.
		if (preferences.getBoolean(Constants.SHOW_SPLASH, true)) {
			
			// Window features must be requested before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			setContentView(R.layout.fullscreen_splash);
			
			handler = new Handler();
			
			// After 3000 ms (3 s) this opens Main, unless the splash was destroyed first.
			handler.postDelayed(new Runnable() {
			    @Override
			    public void run() {
			    	startActivity(new Intent(FullScreenSplash.this, Main.class));
					// The splash finishes so that back from Main does not return to it.
					finish();
			    }
			}, 3000);
		} else {
			startActivity(new Intent(this, Main.class));
			finish();
		}
		
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Left by back or rotation, the splash drops its pending start of Main (a new one posts its own).
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

}
