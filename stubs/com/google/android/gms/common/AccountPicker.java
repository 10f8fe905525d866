/*
 * Stand-in for Google Play services' AccountPicker: its intent opens a stand-in chooser
 * (declared in the manifest) that answers at once with an account name.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {

	public static final String ACTION_CHOOSE = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

	public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
			String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
			String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptionsBundle) {
		return new Intent(ACTION_CHOOSE);
	}

	public static class Chooser extends Activity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setResult(RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@gmail.com")
					.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
			finish();
		}
	}
}
