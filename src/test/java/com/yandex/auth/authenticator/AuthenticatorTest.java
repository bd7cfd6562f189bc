/*
 * Robolectric tests of the Authenticator and of the account manager's token replies, run against
 * the passport server that PassportFixture starts in setUp and stops in tearDown. Each test builds
 * its own manager from the shared config, adds accounts with x-tokens that the server issues,
 * waits with waitFor on the returned future and then reads the reply bundle. Refusals come back
 * inside that bundle as an error code, an error message or a relogin intent rather than as
 * exceptions, and the tests assert on those keys.
 */
package com.yandex.auth.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.Credentials;
import com.yandex.auth.PassportFixture;
import com.yandex.auth.YandexAccountManager;
import com.yandex.auth.YandexAccountManagerContract;
import com.yandex.auth.accountops.AccountRecord;
import com.yandex.auth.authenticator.request.ProviderTokenRequest;

import com.android.volley.ExecutorDelivery;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthenticatorTest {
    private PassportFixture passport;
    private AmConfig config;

    @Before
    public void setUp() throws Exception {
        passport = new PassportFixture();
        config = passport.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        passport.stop();
    }

    @Test
    public void addAccountOpensTheLoginScreen() {
        // addAccount gets no response object, the current system account type, no token type or
        // features, and options built from the config; it answers with a bundle holding the intent
        // to start.
        Bundle reply = new Authenticator(RuntimeEnvironment.getApplication()).addAccount(null,
                Authenticator.getCurrentAccountTypeInSystem(), null, null, Authenticator.getAuthTokenOptions(null, config));
        Intent intent = reply.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), intent.getComponent().getClassName());
        // The intent's action is the same ADD_ACCOUNT action that the login tests use to open the
        // screen directly.
        assertEquals("com.yandex.intent.ADD_ACCOUNT", intent.getAction());
    }

    @Test
    public void authTokenComesFromXTokenAndRefusalAsksRelogin() throws Exception {
        YandexAccountManagerContract accounts = YandexAccountManager.from(RuntimeEnvironment.getApplication(), config);
        AccountRecord account = new AccountRecord("second.user", passport.server.issueXToken("second.user"),
                "login", "1002", config.getAffinity());
        accounts.addAccount(account);

        final AccountManagerFuture<Bundle> first = accounts.getAuthToken(account, null, config);
        PassportFixture.waitFor(first::isDone);
        String token = first.getResult().getString(AccountManager.KEY_AUTHTOKEN);
        // Auth tokens issued by this server start with "at-", unlike the x-token stored with the
        // account.
        assertTrue(token.startsWith("at-"));

        // the server no longer takes the x-token: the user is sent to the login screen again
        passport.server.revokeXTokens();
        // Invalidating the cached token makes the second call go back to the server with the
        // revoked x-token instead of returning the old auth token.
        accounts.invalidateAuthToken(token);
        final AccountManagerFuture<Bundle> second = accounts.getAuthToken(account, null, config);
        PassportFixture.waitFor(second::isDone);
        Intent relogin = second.getResult().getParcelable(AccountManager.KEY_INTENT);
        // The refusal comes back as an intent with the RELOGIN action that names the account, not
        // as an error code.
        assertEquals("com.yandex.auth.intent.RELOGIN", relogin.getAction());
        assertEquals("second.user", relogin.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void amCodeGivesAToken() throws Exception {
        YandexAccountManagerContract accounts = YandexAccountManager.from(RuntimeEnvironment.getApplication(), config);
        final java.util.concurrent.Future<Bundle> reply =
                accounts.getAuthTokenByAmCode(passport.server.issueCode("test.user"), null, config);
        PassportFixture.waitFor(reply::isDone);
        assertTrue(reply.get().getString(AccountManager.KEY_AUTHTOKEN).startsWith("xt-"));

        // An unknown code puts KEY_ERROR_CODE in the reply, so get() still returns a bundle.
        final java.util.concurrent.Future<Bundle> refused = accounts.getAuthTokenByAmCode("unknown-code", null, config);
        PassportFixture.waitFor(refused::isDone);
        assertTrue(refused.get().containsKey(AccountManager.KEY_ERROR_CODE));
    }

    @Test
    public void subscriptionIsSentWithTheAccountsToken() throws Exception {
        YandexAccountManagerContract accounts = YandexAccountManager.from(RuntimeEnvironment.getApplication(), config);
        AccountRecord account = new AccountRecord("test.user", passport.server.issueXToken("test.user"),
                "login", "1001", config.getAffinity());
        accounts.addAccount(account);
        // The account is subscribed to service 7; a success reply carries the account type and no
        // error code.
        final java.util.concurrent.Future<Bundle> reply = accounts.subscribeToService(account, 7, config, null);
        PassportFixture.waitFor(reply::isDone);
        assertEquals(Authenticator.getCurrentAccountTypeInSystem(), reply.get().getString(AccountManager.KEY_ACCOUNT_TYPE));
        assertTrue(!reply.get().containsKey(AccountManager.KEY_ERROR_CODE));

        // an account whose x-token the server no longer takes: the failure names the expired token
        AccountRecord expired = new AccountRecord("second.user", passport.server.issueXToken("second.user"),
                "login", "1002", config.getAffinity());
        accounts.addAccount(expired);
        // Revoking after the account is added means the subscription request is sent with an
        // x-token the server no longer accepts.
        passport.server.revokeXTokens();
        final java.util.concurrent.Future<Bundle> refused = accounts.subscribeToService(expired, 7, config, null);
        PassportFixture.waitFor(refused::isDone);
        assertEquals("expired token", refused.get().getString(AccountManager.KEY_ERROR_MESSAGE));
    }

    @Test
    public void credentialsSignInAnswersTheCaptcha() throws Exception {
        YandexAccountManagerContract accounts = YandexAccountManager.from(RuntimeEnvironment.getApplication(), config);
        final java.util.concurrent.Future<Bundle> asked = accounts.getAuthTokenByCredentials(
                new Credentials("captcha.user").withPassword("secret-3"), null, config);
        PassportFixture.waitFor(asked::isDone);
        // The captcha key from the first reply is stored on the inner config, not in the
        // Credentials, before the answer is sent.
        config.config.mCaptchaKey = asked.get().getString("captchaKey");
        assertNotNull(config.config.mCaptchaKey);

        final java.util.concurrent.Future<Bundle> answered = accounts.getAuthTokenByCredentials(
                new Credentials("captcha.user").withPassword("secret-3").withCaptchaAnswer("7354"), null, config);
        PassportFixture.waitFor(answered::isDone);
        assertNotNull(answered.get().getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void providerTokenReplyIsDelivered() {
        ProviderTokenRequest request = new ProviderTokenRequest("https://localhost/native_start", config, "provider-token", null);
        // With Runnable::run the delivery runs on the calling thread, so the request's response
        // handling runs before postResponse returns; the test passes if an empty successful
        // response causes no exception.
        new ExecutorDelivery(Runnable::run).postResponse(request, Response.success(new NetworkResponse(new byte[0]), null));
    }
}
