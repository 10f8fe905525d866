/*
 * Stand-in for Google Play services' GoogleAuthUtil: getToken hands back a token at once.
 * While a test sets needConsent, it asks for the user's consent instead (UserRecoverableAuthException);
 * while it sets offline, it fails as without a network (IOException).
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.AccountPicker;

import java.io.IOException;

public final class GoogleAuthUtil {

	public static volatile boolean needConsent;
	public static volatile boolean offline;

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		if (needConsent)
			throw new UserRecoverableAuthException("NeedPermission", new Intent(AccountPicker.ACTION_CHOOSE));
		if (offline)
			throw new IOException("NetworkError");
		return "standin-token";
	}

	public static void invalidateToken(Context context, String token) {
	}
}
