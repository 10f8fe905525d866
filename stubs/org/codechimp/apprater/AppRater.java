/*
 * Stand-in for the AppRater library: counts the app's launches and the days since its first launch
 * in preferences and, past both thresholds, asks the user to rate the app in its market.
 */
package org.codechimp.apprater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public class AppRater {

	private static final int LAUNCHES_UNTIL_PROMPT = 5;
	private static final long DAYS_UNTIL_PROMPT = 3;
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private static GoogleMarket sMarket = new GoogleMarket();
	private static boolean sVersionCodeCheck;
	private static boolean sDontRemindVisible;

	public static void setMarket(GoogleMarket market) {
		sMarket = market;
	}

	/** With the check on, a new version code starts the counts anew. */
	public static void setVersionCodeCheckEnabled(boolean enabled) {
		sVersionCodeCheck = enabled;
	}

	public static void setDontRemindButtonVisible(boolean visible) {
		sDontRemindVisible = visible;
	}

	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
		if (prefs.getBoolean("never", false)) {
			return;
		}
		int version = 0;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		boolean anew = sVersionCodeCheck && prefs.getInt("version", version) != version;
		long now = System.currentTimeMillis();
		long launches = anew ? 1 : prefs.getLong("launches", 0) + 1;
		long first = anew ? now : prefs.getLong("first_launch", now);
		prefs.edit().putInt("version", version).putLong("launches", launches).putLong("first_launch", first).apply();
		if (launches >= LAUNCHES_UNTIL_PROMPT && now - first >= DAYS_UNTIL_PROMPT * DAY) {
			showRateDialog(context, prefs);
		}
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
		// Title, message and button texts are fixed English strings here, while the real library
		// takes them from string resources that an app can override.
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle("Rate " + name)
				.setMessage("If you enjoy using " + name + ", please take a moment to rate it.")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("never", true).apply();
						context.startActivity(new Intent(Intent.ACTION_VIEW, sMarket.getMarketURI(context)));
					}
				})
				.setNeutralButton("Later", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putLong("launches", 0).putLong("first_launch", System.currentTimeMillis()).apply();
					}
				});
		if (sDontRemindVisible) {
			builder.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean("never", true).apply();
				}
			});
		}
		builder.show();
	}
}
