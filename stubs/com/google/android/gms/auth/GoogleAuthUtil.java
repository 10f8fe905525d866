/*
 * Stand-in for Google Play services' GoogleAuthUtil: getToken hands back a token at once.
 * While a test sets needConsent, it asks for the user's consent instead (UserRecoverableAuthException).
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.AccountPicker;

import java.io.IOException;

public final class GoogleAuthUtil {

	public static volatile boolean needConsent;

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		if (needConsent)
			throw new UserRecoverableAuthException("NeedPermission", new Intent(AccountPicker.ACTION_CHOOSE));
		return "standin-token";
	}

	public static void invalidateToken(Context context, String token) {
	}
}
