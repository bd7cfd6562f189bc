/*
 * Sends the stored phone number to phone/submit. It first blocks on the given SessionTask, so the
 * track id that task stores is in preferences before call reads it. The PhoneValidationResponse
 * goes to a SubmitPhoneListener screen.
 */
package com.yandex.auth.reg.tasks;

import android.content.Context;

import com.yandex.auth.reg.RegistrationManager;
import com.yandex.auth.reg.data.BaseResponse;
import com.yandex.auth.reg.data.ErrorType;
import com.yandex.auth.reg.data.PhoneValidationResponse;

/**
 * Submits the stored phone on the track the session task opened (waits for that task first).
 */
public final class SubmitPhoneTask extends RegTask<PhoneValidationResponse> {
    public interface SubmitPhoneListener {
        void onPhoneValidationResponse(PhoneValidationResponse response);
    }

    private final SessionTask sessionTask;

    public SubmitPhoneTask(TaskOwner owner, SessionTask sessionTask, Context context) {
        super(owner, context);
        this.sessionTask = sessionTask;
    }

    @Override
    protected final PhoneValidationResponse doInBackground(Void... params) {
        try {
            // get blocks this background thread until the session task finishes; a null task skips
            // the wait.
            BaseResponse session = sessionTask == null ? null : sessionTask.get();
            // If the session finished with a non-OK status, no request is made, and the screen
            // gets a response parsed with the "network" status and no body.
            if (session != null && session.getStatus() != ErrorType.OK) {
                PhoneValidationResponse failed = new PhoneValidationResponse();
                failed.parse("network", null);
                return failed;
            }
        } catch (Exception e) {
            // the session was cancelled or failed; the submit below reports the missing track
        }
        return call(new PhoneValidationResponse(), "phone/submit",
                "phone_number", RegistrationManager.getPhone(prefs));
    }

    @Override
    final void deliver(Object target, PhoneValidationResponse result) {
        if (target instanceof SubmitPhoneListener) {
            ((SubmitPhoneListener) target).onPhoneValidationResponse(result);
        }
    }
}
