package com.yandex.auth.reg.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.yandex.auth.AmConfig;
import com.yandex.auth.accountops.ApiRequest;
import com.yandex.auth.accountops.RegistratorApi;
import com.yandex.auth.accountops.RegistratorApiProvider;
import com.yandex.auth.accountops.RegistratorResponse;
import com.yandex.auth.reg.RegistrationManager;
import com.yandex.auth.reg.TaskFragment;
import com.yandex.auth.reg.data.BaseResponse;

/**
 * One registrator call of the registration track. The result goes to the holder's current
 * screen, if it still has one.
 */
abstract class RegTask<R extends BaseResponse> extends AsyncTask<Void, Void, R> {
    private final TaskOwner owner;
    final Context context;
    final AmConfig config;
    final SharedPreferences prefs;

    RegTask(TaskOwner owner, Context context) {
        this.owner = owner;
        this.context = context;
        this.config = ((TaskFragment) owner).getConfig();
        this.prefs = ((TaskFragment) owner).getRegPreferences();
    }

    /**
     * POSTs the track id and the given name/value pairs (null values are left out) to
     * "/1/registration/&lt;path&gt;/" and parses the reply into response.
     */
    final <T extends BaseResponse> T call(T response, String path, String... params) {
        ApiRequest.ApiRequestBuilder<RegistratorResponse> builder = new ApiRequest.ApiRequestBuilder<RegistratorResponse>(
                RegistratorApiProvider.getApi(config), "/1/registration/" + path + "/", RegistratorResponse.class);
        String trackId = RegistrationManager.getTrackId(prefs);
        if (trackId != null) {
            builder.addParam("track_id", trackId);
        }
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                builder.addParam(params[i], params[i + 1]);
            }
        }
        RegistratorResponse reply = RegistratorApi.execute(builder);
        response.parse(reply.status, reply.json);
        return response;
    }

    @Override
    protected final void onPostExecute(R result) {
        Object target = owner.getOwner();
        if (target != null) {
            deliver(target, result);
        }
    }

    abstract void deliver(Object target, R result);
}
