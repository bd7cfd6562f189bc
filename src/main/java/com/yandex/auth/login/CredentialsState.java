package com.yandex.auth.login;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.yandex.auth.AmConfig;
import com.yandex.auth.Credentials;
import com.yandex.auth.R;
import com.yandex.auth.accountops.AccountRecord;
import com.yandex.auth.authenticator.password.ConfigAuthSource;
import com.yandex.auth.authenticator.password.PasswordAuthResult;
import com.yandex.auth.authenticator.password.PasswordAuthenticator;
import com.yandex.auth.base.BaseTargetFragment;
import com.yandex.auth.external.ExternalServiceInfo;
import com.yandex.auth.external.requests.ExternalAuthResponse;
import com.yandex.auth.util.ContextHolder;

import java.util.Map;

/**
 * Retained presenter of CredentialsFragment: runs the password sign-in off the UI thread and keeps
 * its outcome (the account to add, or the error texts) across configuration changes.
 */
public final class CredentialsState extends BaseTargetFragment {

    /**
     * ERROR is the finished state: either accountRecord or the error fields are set.
     */
    public static final class Step {
        public static final int PENDING = 1;
        public static final int RESOLVED = 2;
        public static final int SUBMITTED = 3;
        public static final int ERROR = 4;
        private static final int[] ALL_STEPS = { PENDING, RESOLVED, SUBMITTED, ERROR };

        public static int[] values() {
            return ALL_STEPS.clone();
        }

        private Step() {
        }
    }

    int state = Step.PENDING;
    Credentials credentials;
    PasswordAuthResult result;
    AccountRecord accountRecord;
    String error;
    String captchaError;
    private ExternalServiceInfo externalService;
    private SubmitTask task;

    /**
     * Starts the sign-in with the current credentials. The captcha key is the given one or, when
     * null, the one of the previous reply (the captcha being shown).
     */
    public void submit(String captchaKey, ExternalServiceInfo service) {
        if (task != null) {
            return;
        }
        final String key = captchaKey != null ? captchaKey : (result != null ? result.captchaUrl : null);
        // A key goes only with an answer: without the captcha field there is nothing to answer.
        final Credentials withCaptcha = key != null && credentials.getCaptchaAnswer() != null
                ? credentials.withCaptchaKey(key) : credentials;
        externalService = service;
        state = Step.SUBMITTED;
        final AmConfig config = getConfig();
        final PasswordAuthenticator authenticator = new PasswordAuthenticator(
                new ConfigAuthSource(config, withCaptcha.getLogin(), null), withCaptcha, service);
        task = new SubmitTask(this, authenticator);
        task.execute();
    }

    /**
     * Success keeps the account to add; a failure turns its status into the texts shown under the
     * password or the captcha. The state becomes ERROR (finished) either way.
     */
    public void applyResult(PasswordAuthResult r) {
        result = r;
        accountRecord = null;
        error = null;
        captchaError = null;
        state = Step.ERROR;
        if (r.isSuccess()) {
            final String type = externalService != null ? "external_mail" : "login";
            accountRecord = new AccountRecord(r.login, r.token.login, type, r.token.tokenSecret,
                    getConfig().getAffinity());
        } else {
            if (r.errorMessage == null) {
                r.errorMessage = r.status;
            }
            final String message = r.errorMessage;
            final Context context = ContextHolder.getContext();
            if ("captcha required".equals(message)) {
                // The captcha image is all there is to show.
            } else if ("wrong captcha".equals(message)) {
                captchaError = context.getString(R.string.login_captcha_error);
            } else {
                error = context.getString(errorText(message));
            }
        }
        notifyTargetRefresh();
    }

    private int errorText(String message) {
        if (externalService != null) {
            final Map<String, Integer> external = ExternalAuthResponse.getErrorResources();
            if (external.containsKey(message)) {
                return external.get(message);
            }
        }
        if ("invalid credentials".equals(message)) {
            return R.string.login_incorrect_password;
        } else if ("network".equals(message)) {
            return R.string.error_network;
        } else if ("ssl_pinning".equals(message)) {
            return R.string.login_ssl_error;
        }
        return R.string.am_error_try_again;
    }

    public String getErrorMessage() {
        return result != null ? result.errorMessage : null;
    }

    public Bitmap getCaptchaImage() {
        return result != null ? result.captchaImage : null;
    }

    @Override
    public void cleanup() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
    }

    void onTaskFinished(PasswordAuthResult r) {
        task = null;
        applyResult(r);
    }

    private static final class SubmitTask extends AsyncTask<Void, Void, PasswordAuthResult> {
        private final CredentialsState owner;
        private final PasswordAuthenticator authenticator;

        SubmitTask(CredentialsState owner, PasswordAuthenticator authenticator) {
            this.owner = owner;
            this.authenticator = authenticator;
        }

        @Override
        protected PasswordAuthResult doInBackground(Void... params) {
            return authenticator.authenticate();
        }

        @Override
        protected void onPostExecute(PasswordAuthResult r) {
            owner.onTaskFinished(r);
        }
    }
}
