package com.gmail.orrett3.cloudbrowse.Dropbox;

import static com.gmail.orrett3.cloudbrowse.AppDriver.waitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dropbox.client2.DropboxAPI;
import com.gmail.orrett3.cloudbrowse.Main;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.CloudFolder;

public class DropboxTest extends ProviderScreen {

	public DropboxTest() {
		super(CloudFolder.DROPBOX, "Dropbox", 1, "dbAccessToken");
	}

	@Override
	protected void passSignIn(Main main) throws Exception {
		run(shadowOf(main).getNextStartedActivity());
		// Back from the sign-in screen, Main pauses and resumes
		Instrumentation in = InstrumentationRegistry.getInstrumentation();
		in.callActivityOnPause(main);
		in.callActivityOnResume(main);
	}

	@Override
	protected void checkShare(Main main) {
		Intent send = waitStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Check out these files on Dropbox: \n\nhttps://www.dropbox.com/s/Photos\n"
				+ "https://www.dropbox.com/s/notes.txt\n"));
	}

	@Override
	protected String castUrl() {
		return "https://api-content.dropbox.com/1/files/dropbox/Photos/a.jpg?access_token="
				+ DropboxMainFragment.accessToken;
	}

	@Test
	public void readableSizesAndDatesBecomeBytesAndTimes() {
		DBUtil util = new DBUtil(null, RuntimeEnvironment.getApplication());
		DropboxAPI.Entry e = new DropboxAPI.Entry();
		e.path = "/a";
		e.modified = "Sat, 21 Aug 2010 22:31:20 +0000";
		String[] sizes = { "100 bytes", "1.5 KB", "2.3 MB", "1.0 GB", "many MB" };
		long[] bytes = { 100, 1024, 2 << 20, 1 << 30, 0 };
		for (int i = 0; i < sizes.length; i++) {
			e.size = sizes[i];
			assertEquals(sizes[i], bytes[i], util.getFileInfo(e).fileSize);
		}
		assertEquals(1282429880000L, util.getFileInfo(e).ModifiedDate);
		e.clientMtime = "Sun, 22 Aug 2010 00:00:00 +0100";
		assertEquals(1282431600000L, util.getFileInfo(e).ModifiedDate);
	}
}
