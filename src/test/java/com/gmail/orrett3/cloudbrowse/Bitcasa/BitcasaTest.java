package com.gmail.orrett3.cloudbrowse.Bitcasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.gmail.orrett3.cloudbrowse.Dropbox.ProviderScreen;
import com.gmail.orrett3.cloudbrowse.Main;

import org.robolectric.shadows.ShadowAlertDialog;

import standin.CloudFolder;

public class BitcasaTest extends ProviderScreen {

	public BitcasaTest() {
		super(CloudFolder.BITCASA, "Bitcasa", 5, "bitcasa_access_token");
	}

	@Override
	protected void passSignIn(Main main) throws Exception {
		Intent req = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity login = run(req);
		// The login page redirects to the address carrying the code
		WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, shadowOf(web).getLastLoadedUrl());
		assertTrue(login.isFinishing());
		shadowOf(main).receiveResult(req, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}

	@Override
	protected void checkShare(Main main) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("Sharing not supported", shadowOf(d).getTitle().toString());
	}

	@Override
	protected String castUrl() {
		// Bitcasa paths are made of ids (the stand-in's: the hex of each name)
		return "https://developer.api.bitcasa.com/v1/files//50686f746f73/612e6a7067?access_token="
				+ BitcasaMainFragment.accessToken + "&path=/50686f746f73/612e6a7067";
	}
}
