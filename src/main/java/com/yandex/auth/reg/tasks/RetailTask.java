/*
 * Submits the phonish account with the stored retail token added, and delivers the SubmitResponse
 * to a RetailListener screen through its onRetryResponse method.
 */
package com.yandex.auth.reg.tasks;

import android.content.Context;

import com.yandex.auth.reg.RegistrationManager;
import com.yandex.auth.reg.data.SubmitResponse;

/**
 * Creates the account of a retail device: the phone-only account with the stored retail token.
 */
public final class RetailTask extends SubmitTask<SubmitResponse> {
    public interface RetailListener {
        void onRetryResponse(SubmitResponse response);
    }

    public RetailTask(TaskOwner owner, Context context) {
        super(owner, context);
    }

    @Override
    protected final SubmitResponse doInBackground(Void... params) {
        // When no retail token is stored, call drops the pair, and the request then matches the
        // one PhonishTask sends.
        return submit(new SubmitResponse(), "phonish", "retail_token", RegistrationManager.getRetailToken(prefs));
    }

    @Override
    final void deliver(Object target, SubmitResponse result) {
        if (target instanceof RetailListener) {
            ((RetailListener) target).onRetryResponse(result);
        }
    }
}
