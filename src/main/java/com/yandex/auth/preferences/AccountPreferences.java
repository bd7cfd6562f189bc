/*
 * Exposes the current account preferences and an Editor that batches changes to them. Each setter
 * records the value twice, in a SharedPreferences editor and in a pending Bundle, and nothing
 * reaches disk or the getters until commit.
 */
package com.yandex.auth.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.yandex.auth.preferences.impl.AccountPreferencesImpl;

public interface AccountPreferences {

    String getCurrentAccountName();

    boolean isCurrentAccountUsing();

    Editor beginEdit(Context context);

    final class Editor {

        private AccountPreferencesImpl owner;

        public final SharedPreferences.Editor editor;

        public final Bundle pending;

        public Editor(AccountPreferencesImpl owner, SharedPreferences.Editor editor) {
            this.owner = owner;
            this.pending = new Bundle();
            this.editor = editor;
        }

        public final Editor setCurrentAccountName(String currentAccountName){
            editor.putString("current_account_name", currentAccountName);
            pending.putString("current_account_name", currentAccountName);
            return this;
        }

        /**
         * Saves synchronously, then merges pending into the owner's cached state; holding the
         * shared static lock keeps concurrent commits from interleaving those two steps.
         */
        public final void commit() {
            synchronized (AccountPreferencesImpl.getLock()) {
                editor.commit();
                AccountPreferencesImpl.getState(owner).putAll(pending);
            }
        }
    }
}
