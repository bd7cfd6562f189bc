package com.yandex.auth.reg.tasks;

import android.content.Context;

import com.yandex.auth.YandexAccount;
import com.yandex.auth.accountops.AccountManagerFactory;
import com.yandex.auth.reg.RegistrationManager;
import com.yandex.auth.reg.data.ErrorType;
import com.yandex.auth.reg.data.SubmitResponse;

/**
 * Creates the account on the confirmed track. The new account is added to the library and
 * remembered as the existing account until the screen hands it back.
 */
abstract class SubmitTask<R extends SubmitResponse> extends RegTask<R> {
    SubmitTask(TaskOwner owner, Context context) {
        super(owner, context);
    }

    final R submit(R response, String path, String... params) {
        String[] all = new String[params.length + 4];
        all[0] = "client_id";
        all[1] = config.getClientId();
        all[2] = "client_secret";
        all[3] = config.getClientSecret();
        System.arraycopy(params, 0, all, 4, params.length);
        call(response, path, all);
        if (response.getStatus() == ErrorType.OK) {
            YandexAccount account = YandexAccount.newInstance(
                    response.login, response.xToken, "phonish", response.uid, config.getAffinity());
            AccountManagerFactory.create(context, config).addAccount(account);
            RegistrationManager.setExistingAccount(prefs, account.name, account.type);
        }
        return response;
    }
}
