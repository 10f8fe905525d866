/*
 * A Robolectric test of the rating prompt. It backdates the "apprater" first-launch time, starts
 * Main five times and expects the dialog only on the fifth. Pressing the positive button then
 * opens the app's market page.
 */
package com.gmail.orrett3.cloudbrowse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

	@Test
	public void fifthLaunchAfterDaysAsksToRateAndRateOpensMarket() {
		// First launched four days ago.
		RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit()
				.putLong("first_launch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
		for (int i = 1; i < 5; i++) {
			AppDriver.startMain(null);
			// Launches one to four must show no alert dialog, even though the days condition is
			// already met.
			assertNull("launch " + i, ShadowAlertDialog.getLatestAlertDialog());
		}
		Main main = AppDriver.startMain(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No thanks", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The market URL is built from the running package name, so it follows any change of
		// applicationId.
		assertEquals("market://details?id=" + main.getPackageName(), started.getDataString());
	}
}
