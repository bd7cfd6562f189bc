/*
 * Broadcast receiver that signs the session out when the account it holds as current is no longer
 * known to the account manager.
 */
package ru.yandex.account.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yandex.auth.YandexAccountManager;

final class AccountDeletionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores the broadcast when nobody is signed in, since there is no current account to
        // check.
        if (AccountSession.currentAccountName != null && !YandexAccountManager.from(AccountSession.context).hasAccount(AccountSession.currentAccountName)) {
            AccountSession.logger.log("Account %s has been deleted. Signing out.", AccountSession.currentAccountName);
            AccountSession.signOut();
        }
    }
}
