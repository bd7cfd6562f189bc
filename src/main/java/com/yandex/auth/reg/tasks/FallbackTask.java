/*
 * Runs the account-creating submit on the phonish path, parses the reply as a RetryResponse and
 * delivers it to a FallbackListener screen.
 */
package com.yandex.auth.reg.tasks;

import android.content.Context;

import com.yandex.auth.reg.data.RetryResponse;

/**
 * Registration of an unknown or missing type: the phone-only account on the confirmed track.
 */
public final class FallbackTask extends SubmitTask<RetryResponse> {
    public interface FallbackListener {
        void onRetryPromptResponse(RetryResponse response);
    }

    public FallbackTask(TaskOwner owner, Context context) {
        super(owner, context);
    }

    @Override
    protected final RetryResponse doInBackground(Void... params) {
        // Although the reply type is RetryResponse, submit still adds and remembers the account
        // when its status is OK.
        return submit(new RetryResponse(), "phonish");
    }

    @Override
    final void deliver(Object target, RetryResponse result) {
        if (target instanceof FallbackListener) {
            ((FallbackListener) target).onRetryPromptResponse(result);
        }
    }
}
