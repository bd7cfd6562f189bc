/*
 * Posts the stored confirmation code to the track's phone/confirm call and hands the parsed
 * CodeConfirmResponse to the current screen, but only if that screen implements
 * ConfirmCodeListener.
 */
package com.yandex.auth.reg.tasks;

import android.content.Context;

import com.yandex.auth.reg.RegistrationManager;
import com.yandex.auth.reg.data.CodeConfirmResponse;

/**
 * Checks the stored confirmation code against the one sent to the phone.
 */
public final class ConfirmCodeTask extends RegTask<CodeConfirmResponse> {
    public interface ConfirmCodeListener {
        void onCodeConfirmResponse(CodeConfirmResponse response);
    }

    public ConfirmCodeTask(TaskOwner owner, Context context) {
        super(owner, context);
    }

    @Override
    protected final CodeConfirmResponse doInBackground(Void... params) {
        // When no code is stored, call leaves the pair out, so the request carries only the track
        // id.
        return call(new CodeConfirmResponse(), "phone/confirm",
                "code", RegistrationManager.getConfirmationCode(prefs));
    }

    @Override
    final void deliver(Object target, CodeConfirmResponse result) {
        if (target instanceof ConfirmCodeListener) {
            ((ConfirmCodeListener) target).onCodeConfirmResponse(result);
        }
    }
}
