/*
 * Buffers pending account changes (records to add, auth tokens to invalidate and accounts to
 * remove) in one process-wide instance and applies them together when sync is given an
 * AccountStorage. Every public instance method is synchronized, so queuing and the flush never
 * interleave. sync adds the queued records, invalidates the tokens and, only for a system-managed
 * storage, prunes removed accounts from the local AccountDatabase and removes them from the
 * storage. It then replaces all three sets with empty ones. Listeners are held through weak
 * references, so registering one does not keep it alive.
 */
package com.yandex.auth.sync;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Handler;

import com.yandex.auth.OnYandexAccountsUpdateListener;
import com.yandex.auth.accountops.AccountRecord;
import com.yandex.auth.accountops.AccountStorage;
import com.yandex.auth.async.ResultFuture;
import com.yandex.auth.sync.database.AccountDatabase;
import com.yandex.auth.util.AndroidUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AccountSyncManager {

    static {
        AndroidUtils.buildLogTag(AccountSyncManager.class);
    }

    /**
     * Pending records to add. Records equal under AccountRecord.equals share one slot, and later
     * ones are merged into it by queueAccount.
     */
    private Set<AccountRecord> accountsToAdd;
    /**
     * Tokens to invalidate on the next sync. A token queued twice is invalidated once.
     */
    private Set<String> tokensToInvalidate;
    /**
     * Queued removals, each carrying the caller's callback, handler and the future handed back by
     * removeAccountAsync.
     */
    private Set<AccountRemoval> accountsToRemove;
    /**
     * Cleared references are pruned by removeListener and skipped by getListeners. Nothing else
     * removes them.
     */
    private Collection<WeakReference<OnYandexAccountsUpdateListener>> listeners;
    
    /**
     * Created lazily by getInstance. Both the read and the creation run under the class lock.
     */
    private static volatile AccountSyncManager instance;

    private AccountSyncManager() {
        this.listeners = new ArrayList<>();
        reset();
    }

    /**
     * Swaps in new empty sets rather than clearing the old ones. It runs from the constructor and
     * at the end of every sync, and leaves listeners untouched.
     */
    private synchronized void reset() {
        accountsToAdd = new HashSet<>();
        tokensToInvalidate = new HashSet<>();
        accountsToRemove = new HashSet<>();
    }

    public static synchronized AccountSyncManager getInstance() {
        if (instance == null) {
            instance = new AccountSyncManager();
        }
        return instance;
    }

    /**
     * When an equal record is already queued, the stored one absorbs the new one through merge and
     * stays in the set, so the first instance is kept. The loop scans the whole set because a
     * HashSet has no lookup that returns the stored element.
     */
    public final synchronized void queueAccount(AccountRecord account) {
        if (accountsToAdd.contains(account)) {
            for (AccountRecord existing : accountsToAdd) {
                if (existing.equals(account)) {
                    existing.merge(account);
                }
            }
        }
        else {
            accountsToAdd.add(account);
        }
    }

    public final synchronized void queueTokenInvalidation(String token) {
        tokensToInvalidate.add(token);
    }

    /**
     * Calling removeListener first keeps one entry per listener (by equals). It also drops any
     * references whose targets were collected.
     */
    public final synchronized void addListener(OnYandexAccountsUpdateListener listener) {
        removeListener(listener);
        listeners.add(new WeakReference<>(listener));
    }

    public final synchronized void removeListener(OnYandexAccountsUpdateListener listener) {
        Iterator<WeakReference<OnYandexAccountsUpdateListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            OnYandexAccountsUpdateListener current = iterator.next().get();
            // A cleared reference yields null and is removed along with any match.
            if (current == null || current.equals(listener)) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns at once. Nothing is removed until sync, which links this future to the one the
     * storage returns.
     */
    public final synchronized AccountManagerFuture<Boolean> removeAccountAsync(Account account, AccountManagerCallback<Boolean> callback, Handler handler) {
        ResultFuture<Boolean> future = new ResultFuture<>();
        accountsToRemove.add(new AccountRemoval(account, callback, handler, future));
        return future;
    }

    /**
     * Runs only from sync, so it relies on sync already holding the instance lock.
     */
    private void invalidateTokens(AccountStorage accountStorage) {
        for (String token : tokensToInvalidate) {
            accountStorage.invalidateAuthToken(token);
        }
    }

    /**
     * Builds a new list of the listeners still reachable, so callers can iterate it without the
     * lock and changing it does not affect the registry.
     */
    public final synchronized Collection<OnYandexAccountsUpdateListener> getListeners() {
        Collection<OnYandexAccountsUpdateListener> collection = new ArrayList<>();
        for (WeakReference<OnYandexAccountsUpdateListener> reference : listeners) {
            OnYandexAccountsUpdateListener listener = reference.get();
            if (listener != null) {
                collection.add(listener);
            }
        }
        return collection;
    }

    /**
     * Rewrites the local AccountDatabase without any record whose name matches a queued removal,
     * then asks the storage to remove each account. Matching is by name only, so removing an
     * account named "a" drops every stored record named "a", whatever its type.
     */
    private void removeStaleAccounts(AccountStorage accountStorage) {
        if (accountStorage.isSystemManaged()) {
            if (accountsToRemove != null && accountsToRemove.size() > 0) {
                AccountDatabase database = new AccountDatabase();
                List<AccountRecord> list = database.readAccounts();
                List<AccountRecord> remaining = new ArrayList<>();
                for (AccountRecord account : list) {
                    boolean removed = false;
                    for (AccountRemoval removal : accountsToRemove) {
                        Account removedAccount = removal.account;
                        if (account.name.equals(removedAccount.name)) {
                            removed = true;
                        }
                    }
                    if (!removed) {
                        remaining.add(account);
                    }
                }
                database.writeAccounts(remaining);
            }
            // Also runs when nothing is queued, in which case the loop does nothing.
            removeAccounts(accountStorage);
        }
    }

    /**
     * Whenever a removal carries a ResultFuture, setFuture binds it to the storage's own removal
     * future, so the caller of removeAccountAsync sees the real outcome.
     */
    private void removeAccounts(AccountStorage accountStorage) {
        for (AccountRemoval removal : accountsToRemove) {
            Account account = removal.account;
            AccountManagerCallback<Boolean> callback = removal.callback;
            Handler handler = removal.handler;
            ResultFuture<Boolean> result = removal.result;
            AccountManagerFuture<Boolean> future = accountStorage.removeAccount(account, callback, handler);
            if (result != null) {
                result.setFuture(future);
            }
        }
    }

    /**
     * Order matters: additions, then token invalidation, then removals, and only then the reset,
     * which would discard the queued work if it ran earlier. Queued removals are applied only when
     * the storage is system-managed, while the reset clears them in every case.
     */
    public final synchronized void sync(AccountStorage accountStorage) {
        for (AccountRecord account : accountsToAdd) {
            new StringBuilder("adding account ").append(account);
            accountStorage.addAccount(account);
        }
        invalidateTokens(accountStorage);
        removeStaleAccounts(accountStorage);
        reset();
    }
}
