/*
 * Runs the shared ProviderScreen checks for the Bitcasa screen, which the test below opens from
 * drawer position 5. passSignIn completes the web login, checkShare expects the not-supported
 * dialog, and castUrl gives the URL the cast check should see. The test method adds a rejected
 * sign-in code, a duplicate folder name, a batch download with a missing file and a multi-file
 * upload with a missing source.
 */
package com.gmail.orrett3.cloudbrowse.Bitcasa;

import static com.gmail.orrett3.cloudbrowse.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bitcasa.client.BitcasaClient;
import com.gmail.orrett3.cloudbrowse.Dropbox.ProviderScreen;
import com.gmail.orrett3.cloudbrowse.Main;
import com.gmail.orrett3.cloudbrowse.R;
import com.gmail.orrett3.cloudbrowse.Utility.UploaderService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.CloudFolder;

public class BitcasaTest extends ProviderScreen {

	public BitcasaTest() {
		super(CloudFolder.BITCASA, "Bitcasa", 5, "bitcasa_access_token");
	}

	@Override
	protected void passSignIn(Main main) throws Exception {
		// Sign-in starts an activity for result. The test runs it here and feeds its result back
		// to Main, as the platform would once the login finishes.
		Intent req = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity login = run(req);
		// The login page redirects to the address carrying the code, and a further parameter
		WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, shadowOf(web).getLastLoadedUrl() + "&state=s");
		// Handling the redirect finishes the login activity with its result already set.
		assertTrue(login.isFinishing());
		shadowOf(main).receiveResult(req, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}

	@Override
	protected void checkShare(Main main) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("Sharing not supported", shadowOf(d).getTitle().toString());
	}

	@Test
	public void failuresAreToldAndTheRestGoesOn() throws Exception {
		// An expired code: told, nothing listed
		Main main = startMain(null);
		clickDrawer(main, 5);
		Intent req = shadowOf(main).getNextStartedActivityForResult().intent;
		// The result intent is built by hand, so the web login is skipped entirely.
		shadowOf(main).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("extra_bitcasa_authentication_code", "old"));
		toast("Sign-in failed: Invalid authorization code");
		assertTrue(names(main).isEmpty());
		// The root listing asked with no arguments
		assertEquals(2, new AsyncFileLoader(new BitcasaUtil(new BitcasaClient(null, null), main), null).doInBackground().size());
		clickDrawer(main, 5);
		passSignIn(main);
		waitFor(main, "Photos", "notes.txt");
		// A folder under a taken name adds nothing
		menu(main, R.id.menu_new_folder);
		answer("Photos");
		// The wait is on the progress dialog closing rather than on the list, since an unchanged
		// list gives nothing to wait for.
		waitUntil("progress closed", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		assertEquals(Arrays.asList("Photos", "notes.txt"), names(main));
		// A batch goes on past a file deleted on the server meanwhile
		put(CloudFolder.file(CloudFolder.BITCASA, "Photos/b.txt"), "b");
		click(main, "Photos");
		waitFor(main, "a.jpg", "b.txt");
		// a.jpg is deleted after it was listed, so its download fails with 404 while b.txt still
		// arrives.
		CloudFolder.file(CloudFolder.BITCASA, "Photos/a.jpg").delete();
		select(main, "a.jpg", "b.txt");
		menu(main, R.id.menu_download);
		waitRead(download("b.txt"), "b");
		toast("Download failed: HTTP/1.1 404 Not Found");
		assertFalse(download("a.jpg").exists());
		// A shared file gone before its upload is skipped, the first one too
		File up = put(new File(Environment.getExternalStorageDirectory(), "up.txt"), "up");
		// Main starts anew with a send intent. Choosing the provider root and confirming makes
		// Main start UploaderService, which startUploader then runs.
		main = startMain(new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_STREAM,
				new ArrayList<Uri>(Arrays.asList(Uri.fromFile(new File(up.getParent(), "gone.txt")), Uri.fromFile(up)))));
		clickDrawer(main, 5);
		waitFor(main, "Photos", "notes.txt");
		confirm(main);
		final UploaderService service = startUploader(main);
		waitRead(CloudFolder.file(CloudFolder.BITCASA, "up.txt"), "up");
		// The service stops itself once the batch is done, even with one source missing.
		waitUntil("service stopped", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service).isStoppedBySelf();
			}
		});
	}

	/**
	 * Polls until a toast with exactly this text has been shown, failing after 30 s.
	 */
	private static void toast(final String text) {
		waitUntil(text, new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	/**
	 * The id path appears twice, after files/ and in the path query, next to the token the
	 * fragment holds after sign-in.
	 */
	@Override
	protected String castUrl() {
		// Bitcasa paths are made of ids (the stand-in's: the hex of each name)
		return "https://developer.api.bitcasa.com/v1/files//50686f746f73/612e6a7067?access_token="
				+ BitcasaMainFragment.accessToken + "&path=/50686f746f73/612e6a7067";
	}
}
