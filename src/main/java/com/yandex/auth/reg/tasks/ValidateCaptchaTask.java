/*
 * Posts the stored captcha key and answer to captcha/check on the current track and delivers the
 * CaptchaValidation result to a ValidateCaptchaListener screen.
 */
package com.yandex.auth.reg.tasks;

import android.content.Context;

import com.yandex.auth.reg.RegistrationManager;
import com.yandex.auth.reg.data.CaptchaValidation;

/**
 * Checks the stored captcha answer without submitting the registration.
 */
public final class ValidateCaptchaTask extends RegTask<CaptchaValidation> {
    public interface ValidateCaptchaListener {
        void onCaptchaValidated(CaptchaValidation response);
    }

    public ValidateCaptchaTask(TaskOwner owner, Context context) {
        super(owner, context);
    }

    @Override
    protected final CaptchaValidation doInBackground(Void... params) {
        // Unlike SubmitCaptchaTask, this goes through call directly, so no client credentials are
        // sent and no account is added. A null key or answer is left out of the request.
        return call(new CaptchaValidation(), "captcha/check",
                "key", RegistrationManager.getCaptchaKey(prefs),
                "answer", RegistrationManager.getCaptchaAnswer(prefs));
    }

    @Override
    final void deliver(Object target, CaptchaValidation result) {
        if (target instanceof ValidateCaptchaListener) {
            ((ValidateCaptchaListener) target).onCaptchaValidated(result);
        }
    }
}
