/*
 * Fetches a subscription's status for an account in two steps: it gets an OAuth token through the
 * account manager wrapper, then sends a Volley request to a URL built from the config. Every
 * outcome, including token, network and cancellation failures, is folded into the status string of
 * one AuthResult owned by the fetcher, and that object is returned. Both waits are synchronous, so
 * the method blocks its calling thread.
 */
package com.yandex.auth.authenticator.subscription;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.yandex.auth.YandexAccountManager;
import com.yandex.auth.authenticator.AuthResult;
import com.yandex.auth.authenticator.AuthenticatorBase;
import com.yandex.auth.authenticator.request.ErrorResponse;
import com.yandex.auth.authenticator.request.OauthHeaderRequest;
import com.yandex.auth.accountops.ClientInfo;
import com.yandex.auth.accountops.RegistratorUrlBuilder;
import com.yandex.auth.util.ContextHolder;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public final class SubscriptionTokenFetcher extends AuthenticatorBase {
    private final SubscriptionContext context;
    /**
     * One instance is reused and returned by every call, so each call overwrites the status seen
     * by earlier callers.
     */
    private AuthResult result;
    private RequestQueue requestQueue;

    public SubscriptionTokenFetcher(final SubscriptionContext context) {
        this.context = context;
        this.result = new AuthResult();
        this.requestQueue = ClientInfo.getRequestQueue();
    }

    public final AuthResult fetchSubscription(final Account account, final int subscriptionId) {
        try {
            // getResult waits for the token call's bundle; the branches below look for a token
            // first, then an intent.
            final Bundle authResponse = YandexAccountManager.from(ContextHolder.getContext())
                    .getAuthToken(account, null, context.config).getResult();
            if (authResponse.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                final String token = authResponse.getString(AccountManager.KEY_AUTHTOKEN);
                final String url = new RegistratorUrlBuilder(context.config)
                        .buildUrl("account", "subscription", String.valueOf(subscriptionId));
                // The future serves as both the success and the error listener, so get() below
                // returns the parsed response or throws an ExecutionException wrapping the Volley
                // error.
                final RequestFuture<ErrorResponse> future = RequestFuture.newFuture();
                final OauthHeaderRequest request =
                        new OauthHeaderRequest(url, token, future, future);
                requestQueue.add(request);
                try {
                    // Blocks until Volley delivers, so it must not run on the thread Volley
                    // delivers responses on.
                    final ErrorResponse response = future.get();
                    result.status = response.status;
                } catch (final InterruptedException e) {
                    result.status = "unknown";
                    // Restores the interrupt flag, which the catch cleared, so code higher up can
                    // still see it.
                    Thread.currentThread().interrupt();
                } catch (final ExecutionException e) {
                    this.handleError(result, new ErrorResponse(), e);
                }
            } else if (authResponse.containsKey(AccountManager.KEY_INTENT)) {
                // An intent instead of a token means the user has to sign in again.
                result.status = "expired token";
            } else {
                result.status = "unknown";
            }
        } catch (final AuthenticatorException e) {
            // The exception message becomes the status verbatim.
            result.status = e.getMessage();
        } catch (final IOException e) {
            result.status = "network";
        } catch (final OperationCanceledException e) {
            result.status = "unknown";
        }
        return result;
    }

}
