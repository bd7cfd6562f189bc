/*
 * Creates the phonish account through SubmitTask.submit, sending only the client credentials and
 * the track id, and hands the SubmitResponse to a PhonishListener screen.
 */
package com.yandex.auth.reg.tasks;

import android.content.Context;

import com.yandex.auth.reg.data.SubmitResponse;

/**
 * Creates a phone-only account on the confirmed track.
 */
public final class PhonishTask extends SubmitTask<SubmitResponse> {
    public interface PhonishListener {
        void onSubmitResponse(SubmitResponse response);
    }

    public PhonishTask(TaskOwner owner, Context context) {
        super(owner, context);
    }

    @Override
    protected final SubmitResponse doInBackground(Void... params) {
        // On an OK status, submit has already added the account and stored it as the existing
        // account before this returns.
        return submit(new SubmitResponse(), "phonish");
    }

    @Override
    final void deliver(Object target, SubmitResponse result) {
        if (target instanceof PhonishListener) {
            ((PhonishListener) target).onSubmitResponse(result);
        }
    }
}
