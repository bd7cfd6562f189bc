/*
 * Keeps an in-memory Bundle copy of the account values from a private SharedPreferences file,
 * loaded once in the constructor, and the getters read only that copy. Editors from beginEdit
 * write to the same file and, on commit, merge into this copy through the static getState and
 * getLock accessors.
 */
package com.yandex.auth.preferences.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.yandex.auth.preferences.AccountPreferences;

public final class AccountPreferencesImpl implements AccountPreferences {

    private static final Object LOCK = new Object();

    /**
     * Static so the Editor, which lives in the interface's package, can reach this instance's
     * private state.
     */
    public static Bundle getState(AccountPreferencesImpl instance){
        return instance.state;
    }

    public static Object getLock(){
        return LOCK;
    }

    private final Bundle state;

    public AccountPreferencesImpl(Context context) {
        this.state = new Bundle();
        final SharedPreferences preferences = context.getSharedPreferences("yandex_am_storage",
                Context.MODE_PRIVATE);
        // Missing keys fall back to a null name and to false for the using flag.
        this.state.putString("current_account_name", preferences.getString("current_account_name", null));
        this.state.putBoolean("is_current_account_using", preferences.getBoolean("is_current_account_using", false));
    }

    @Override
    public final String getCurrentAccountName() {
        return state.getString("current_account_name");
    }

    @Override
    public final boolean isCurrentAccountUsing() {
        return state.getBoolean("is_current_account_using");
    }

    @Override
    public final Editor beginEdit(Context context) {
        return new Editor(this,
                context.getSharedPreferences("yandex_am_storage", Context.MODE_PRIVATE).edit());
    }
}
