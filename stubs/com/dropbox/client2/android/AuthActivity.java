/*
 * Stand-in for the Dropbox core SDK's sign-in screen: it stores a new token at once and closes.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class AuthActivity extends Activity {

	static String result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		result = "dropbox-" + UUID.randomUUID();
		finish();
	}
}
