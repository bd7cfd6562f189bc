/*
 * Opens a registration track with the stored language and, while the reply is parsed, writes the
 * returned track id into preferences. A successful result reaches no listener, and only a failed
 * status is delivered to onPhoneResult. SubmitPhoneTask learns that the session succeeded by
 * waiting on this task.
 */
package com.yandex.auth.reg.tasks;

import android.content.Context;

import com.yandex.auth.reg.RegistrationManager;
import com.yandex.auth.reg.data.BaseResponse;
import com.yandex.auth.reg.data.ErrorType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a registration track and stores its id; a failure is handed to onPhoneResult.
 */
public final class SessionTask extends RegTask<BaseResponse> {
    public interface SessionListener {
        void onPhoneResult(BaseResponse response);
    }

    public SessionTask(TaskOwner owner, Context context) {
        super(owner, context);
    }

    @Override
    protected final BaseResponse doInBackground(Void... params) {
        // Any previous track id is cleared before call opens the new track.
        RegistrationManager.setTrackId(prefs, null);
        BaseResponse response = call(new BaseResponse() {
            @Override
            protected void parseBody(JSONObject json) throws JSONException {
                // A reply body without track_id makes getString throw JSONException here.
                RegistrationManager.setTrackId(prefs, json.getString("track_id"));
            }
        }, "track", "language", RegistrationManager.getLanguage(prefs));
        return response;
    }

    @Override
    final void deliver(Object target, BaseResponse result) {
        if (target instanceof SessionListener && result.getStatus() != ErrorType.OK) {
            ((SessionListener) target).onPhoneResult(result);
        }
    }
}
