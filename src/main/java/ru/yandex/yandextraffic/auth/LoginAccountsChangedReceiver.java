/*
 * Clears the account name saved under "authAccount" in the default shared preferences once the
 * account manager no longer lists that account; an empty value means no account is stored and is
 * left alone.
 */
package ru.yandex.yandextraffic.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.yandex.auth.YandexAccountManager;
import com.yandex.auth.YandexAccountManagerContract;

public class LoginAccountsChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String authAccount = prefs.getString("authAccount", "");
		if (authAccount.length() > 0) {
			YandexAccountManagerContract yam = YandexAccountManager.from(context);
			if (!yam.hasAccount(authAccount)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("authAccount", "");
				// commit writes synchronously, so the cleared value is persisted before onReceive
				// returns.
				editor.commit();
			}
		}
	}
}
