/*
 * Lists each account of the library's manager with its name, type, affinity and two presence
 * flags, then adds the current account's name. Both parts are returned in one JSON object.
 */
package com.yandex.auth.state;

import android.content.Context;

import com.yandex.auth.YandexAccount;
import com.yandex.auth.YandexAccountManager;
import com.yandex.auth.YandexAccountManagerContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account library's state for a debug report: the accounts (without their tokens) and the
 * current one.
 */
public final class YandexAccountsStateProvider {
    public JSONObject getState(Context context) throws JSONException {
        YandexAccountManagerContract manager = YandexAccountManager.from(context);
        JSONArray accounts = new JSONArray();
        for (YandexAccount account : manager.getAccounts()) {
            JSONObject item = new JSONObject();
            item.put("name", account.name);
            item.put("type", account.getAccountType());
            item.put("affinity", String.valueOf(account.getAffinity()));
            // Only whether a uid and a valid password exist is recorded, never their values.
            item.put("hasUid", account.getUid() != null);
            item.put("hasXToken", account.hasValidPassword());
            accounts.put(item);
        }
        JSONObject state = new JSONObject();
        state.put("accounts", accounts);
        YandexAccount current = manager.getCurrentAccount();
        // JSONObject.NULL keeps the currentAccount key present when no account is current; putting
        // a plain null would remove the key instead.
        state.put("currentAccount", current != null ? current.name : JSONObject.NULL);
        return state;
    }
}
