/* Stand-in for AppRater's GoogleMarket: the market Uri of the app's page. */
package org.codechimp.apprater;

import android.content.Context;
import android.net.Uri;

public class GoogleMarket {

	public Uri getMarketURI(Context context) {
		return Uri.parse("market://details?id=" + context.getPackageName());
	}
}
