/*
 * Shows a full-screen WebView that loads the authentication URL handed over in the starting intent
 * and watches each navigation. When a URL carries an authorization code, the activity returns that
 * code to its caller as an OK result and closes.
 */
package com.gmail.orrett3.cloudbrowse.Bitcasa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BitcasaLoginActivity extends Activity {
	
	private WebView mWebview;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebview = new WebView(this);
		mWebview.setVisibility(View.VISIBLE);
		
		setContentView(mWebview);
		
		Intent i = getIntent();
		// The extra's key must match the one the launching code puts into the intent.
		String authenticationUrl = i.getStringExtra("extra_bitcasa_authentication_url");
		
		WebSettings webSettings = mWebview.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		
		mWebview.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any URL holding authorization_code= ends the login. The code taken is the text
				// after the first marker, up to the next query parameter.
				if (url.indexOf("authorization_code=") != -1) {
					// For example, "…/done?authorization_code=abc&state=x" yields "abc". With no
					// "&" after the marker, the rest of the URL is taken.
					String authorizationCode = url.split("authorization_code=")[1].split("&")[0];
					
					Intent data = new Intent();
					data.putExtra("extra_bitcasa_authentication_code", authorizationCode);
					setResult(BitcasaLoginActivity.RESULT_OK, data);
					finish();
				}
				// The default result is still returned after finish(), so the WebView goes on to
				// load the URL itself.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		
		mWebview.loadUrl(authenticationUrl);
	}
}
