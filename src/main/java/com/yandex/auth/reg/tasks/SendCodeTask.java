/*
 * Posts the stored language to phone/send_code on the current track and delivers the
 * CodeSentResponse to a SendCodeListener screen.
 */
package com.yandex.auth.reg.tasks;

import android.content.Context;

import com.yandex.auth.reg.RegistrationManager;
import com.yandex.auth.reg.data.CodeSentResponse;

/**
 * Asks the server to send the confirmation code to the submitted phone.
 */
public final class SendCodeTask extends RegTask<CodeSentResponse> {
    public interface SendCodeListener {
        void onCodeSentResponse(CodeSentResponse response);
    }

    public SendCodeTask(TaskOwner owner, Context context) {
        super(owner, context);
    }

    @Override
    protected final CodeSentResponse doInBackground(Void... params) {
        // call reads the track id from preferences; if no track is stored, the request goes out
        // without track_id.
        return call(new CodeSentResponse(), "phone/send_code",
                "language", RegistrationManager.getLanguage(prefs));
    }

    @Override
    final void deliver(Object target, CodeSentResponse result) {
        if (target instanceof SendCodeListener) {
            ((SendCodeListener) target).onCodeSentResponse(result);
        }
    }
}
