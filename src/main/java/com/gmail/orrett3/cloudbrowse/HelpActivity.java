/*
 * Shows a help screen by setting the help_activity layout as this activity's content when it is
 * created.
 */
package com.gmail.orrett3.cloudbrowse;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class HelpActivity extends ActionBarActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);
	}
	
}
