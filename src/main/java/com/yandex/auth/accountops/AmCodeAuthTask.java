/*
 * Callable behind getAuthTokenByAmCode: it logs in through AmCodeLogin with the code and config
 * and returns that result as the future's value.
 */
package com.yandex.auth.accountops;

import com.yandex.auth.AmConfig;
import com.yandex.auth.authenticator.amcode.AmCodeLogin;

import java.util.concurrent.Callable;

final class AmCodeAuthTask implements Callable {

    private String amCode;
    private AmConfig config;

    AmCodeAuthTask(String amCode, AmConfig config) {
        this.amCode = amCode;
        this.config = config;
    }

    @Override
    public final Object call() {
        new AmCodeLogin();
        return AmCodeLogin.login(amCode, config);
    }
}
