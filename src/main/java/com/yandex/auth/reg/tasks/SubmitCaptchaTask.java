/*
 * Repeats the phonish submit with the stored captcha key and answer, and delivers the
 * SubmitResponse to a CaptchaSubmitListener screen.
 */
package com.yandex.auth.reg.tasks;

import android.content.Context;

import com.yandex.auth.reg.RegistrationManager;
import com.yandex.auth.reg.data.SubmitResponse;

/**
 * Creates the account again, now with the stored captcha key and answer.
 */
public final class SubmitCaptchaTask extends SubmitTask<SubmitResponse> {
    public interface CaptchaSubmitListener {
        void onSubmitResponse(SubmitResponse response);
    }

    public SubmitCaptchaTask(TaskOwner owner, Context context) {
        super(owner, context);
    }

    @Override
    protected final SubmitResponse doInBackground(Void... params) {
        // submit puts the client id and secret ahead of these pairs, and call drops a null key or
        // answer, so the request is then sent without that field.
        return submit(new SubmitResponse(), "phonish",
                "captcha_key", RegistrationManager.getCaptchaKey(prefs),
                "captcha_answer", RegistrationManager.getCaptchaAnswer(prefs));
    }

    @Override
    final void deliver(Object target, SubmitResponse result) {
        if (target instanceof CaptchaSubmitListener) {
            ((CaptchaSubmitListener) target).onSubmitResponse(result);
        }
    }
}
