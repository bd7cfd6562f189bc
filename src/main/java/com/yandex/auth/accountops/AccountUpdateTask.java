/*
 * Runs an account refresh request through BaseTask and applies the resulting AccountResult to the
 * record that started it. On success or failure it first unregisters its trust-issue listener from
 * PinningManager. On success it updates the passed record, rewrites a stored copy under the same
 * name when that copy differs, and reports to the optional callback.
 */
package com.yandex.auth.accountops;

import com.yandex.auth.AmConfig;
import com.yandex.auth.YandexAccountUpdateCallback;
import com.yandex.auth.network.PinningManager;
import com.yandex.auth.reg.data.AccountResult;
import com.yandex.auth.reg.tasks.BaseTask;

final class AccountUpdateTask extends BaseTask
{
    private YandexAccountUpdateCallback callback;
    private AccountRecord account;
    private AccountManagerBase accountManager;
    private TrustIssueHandler trustHandler;

    AccountUpdateTask(AccountManagerBase accountManager, AmConfig config, final String url, TrustIssueHandler handler, AccountRecord account, YandexAccountUpdateCallback callback)
    {
        super(config, url);
        this.accountManager = accountManager;
        this.trustHandler = handler;
        this.account = account;
        this.callback = callback;
    }

    @Override
    public final void onResult(AccountResult result)
    {
        // The listener is removed on success and on failure alike, so it is not left registered
        // after the task ends.
        PinningManager.getInstance().removeListener(trustHandler);
        // Looked up by name only, with a null affinity, so a stored record of any affinity with
        // this name is found.
        AccountRecord existingAccount = accountManager.findAccount(account.name, null, false);
        account.update(result);
        // The stored record is updated and re-added only when it exists and does not already match
        // the updated one; a missing record is not created here.
        if ((existingAccount != null) && !existingAccount.matches(account))
        {
            existingAccount.update(result);
            accountManager.addAccount(existingAccount);
        }
        if (callback != null)
        {
            callback.onUpdateSuccess(account);
        }
    }

    @Override
    public final void onFailure()
    {
        PinningManager.getInstance().removeListener(trustHandler);
        if (callback != null)
        {
            // The error code is always 0, so the callback gets no detail about the failure.
            callback.onUpdateError(account, 0);
        }
    }
}
