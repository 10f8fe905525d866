/*
 * Stand-in for the Box Android SDK's OAuth sign-in screen (no registry serves it): it asks for
 * nothing and returns at once with an access token for the stand-in Box server.
 */
package com.box.boxandroidlibv2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class OAuthActivity extends Activity {

	public static final String ACCESS_TOKEN = "box_access_token";

	public static Intent createOAuthActivityIntent(Context context, String clientId, String clientSecret) {
		return new Intent(context, OAuthActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK, new Intent().putExtra(ACCESS_TOKEN, "box-token"));
		finish();
	}
}
