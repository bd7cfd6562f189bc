/*
 * Background task that builds an account info request to the registrator for the given config,
 * sends the x-token in a consumer authorization header, and parses the reply into an
 * AccountResult. On the main thread it hands an OK result to onResult and calls onFailure for any
 * other status. Subclasses supply only the two callbacks.
 */
package com.yandex.auth.reg.tasks;

import android.os.AsyncTask;

import com.yandex.auth.AmConfig;
import com.yandex.auth.accountops.ApiRequest;
import com.yandex.auth.accountops.RegistratorApi;
import com.yandex.auth.accountops.RegistratorApiProvider;
import com.yandex.auth.accountops.RegistratorResponse;
import com.yandex.auth.reg.data.AccountResult;
import com.yandex.auth.reg.data.ErrorType;

/**
 * Reads the account info for an x-token from the registrator ("/1/account/info/", token in the
 * consumer authorisation header) and reports it to onResult, or onFailure.
 */
public abstract class BaseTask extends AsyncTask<Void, Void, AccountResult> {
    private final AmConfig config;
    private final String xToken;

    public BaseTask(AmConfig config, String xToken) {
        this.config = config;
        this.xToken = xToken;
    }

    @Override
    protected final AccountResult doInBackground(Void... params) {
        ApiRequest.ApiRequestBuilder<RegistratorResponse> builder = new ApiRequest.ApiRequestBuilder<RegistratorResponse>(
                RegistratorApiProvider.getApi(config), "/1/account/info/", RegistratorResponse.class);
        builder.request.headers.put("Ya-Consumer-Authorization", "OAuth " + xToken);
        RegistratorResponse reply = RegistratorApi.execute(builder);
        AccountResult result = new AccountResult();
        // parse turns a transport failure or bad JSON into a non-OK status, which onPostExecute
        // then sends to onFailure.
        result.parse(reply.status, reply.json);
        return result;
    }

    @Override
    protected final void onPostExecute(AccountResult result) {
        // Any status but OK, including SERVER_ERROR with errors, ends in onFailure without detail.
        if (result.getStatus() == ErrorType.OK) {
            onResult(result);
        } else {
            onFailure();
        }
    }

    public abstract void onResult(AccountResult result);

    public abstract void onFailure();
}
