/*
 * Retained fragment without a view that keeps a screen's background tasks alive across
 * configuration changes; BaseRegistrationFragment fills appContext and config and sets itself as
 * target on every lookup.
 */
package com.yandex.auth.reg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;

/**
 * Retained, view-less holder of a screen's running tasks; its target fragment is the screen that
 * gets their results.
 */
public class TaskFragment extends Fragment {
    Context appContext;
    AmConfig config;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps running tasks across activity recreation.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // For a retained fragment this runs only when its activity really finishes, so tasks
        // outlive rotations.
        cancelTasks();
    }

    public static void cancelTask(AsyncTask<?, ?, ?> task) {
        if (task != null) {
            task.cancel(true);
        }
    }

    public void cancelTasks() {
    }

    public final Context getAppContext() {
        return appContext;
    }

    public final AmConfig getConfig() {
        return config;
    }

    public final SharedPreferences getRegPreferences() {
        return AuthHelper.getRegistrationPreferences();
    }
}
