/*
 * Shows the host service's logo, or its title text when it has no logo, and on a tap opens a
 * dialog with build mode, package, app version, library version and OAuth host. The dialog's two
 * buttons start a ReportTask subclass that gathers account state, analytics and configuration into
 * one JSON string off the UI thread, then hands it to deliverReport on the UI thread. Only one
 * task lives in reportTask: the listeners cancel the old task before starting a new one, and
 * onPause cancels it as well.
 */
package com.yandex.auth.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.R;
import com.yandex.auth.analytics.AnalyticsInfo;
import com.yandex.auth.base.ProgressFragment;
import com.yandex.auth.external.ExternalServiceInfo;
import com.yandex.auth.accountops.AppStartup;
import com.yandex.auth.state.JsonStateBuilder;
import com.yandex.auth.state.YandexAccountsStateProvider;
import com.yandex.auth.util.AndroidUtils;
import com.yandex.auth.util.ReportClickListener;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugLogoFragment extends ProgressFragment implements
        View.OnClickListener {
    private static final String TAG = AndroidUtils.tagFor(DebugLogoFragment.class);
    /**
     * The one report task in flight, package-visible so the copy and send listeners can replace
     * it.
     */
    AsyncTask<Context, Void, String> reportTask;
    private ExternalServiceInfo serviceInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.am_debug_logo, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assumes the host is an AuthenticatorActivity; externalService may be null, and then the
        // layout's own logo is kept.
        this.serviceInfo =
                ((AuthenticatorActivity) getActivity()).externalService;

        ReportClickListener clickListener = new ReportClickListener(this);

        ImageView logo = (ImageView) getView().findViewById(R.id.am_logo);
        TextView titleTextView = (TextView) getView().findViewById(R.id.amMailTitleTextView);

        // A service without a logo shows its title text instead
        if (serviceInfo != null && serviceInfo.logoResId == 0) {
            titleTextView.setOnClickListener(clickListener);
            logo.setVisibility(View.GONE);
            titleTextView.setVisibility(View.VISIBLE);
            return;
        }

        // With no service info the logo keeps the image set in the layout.
        if (serviceInfo != null) {
            logo.setImageResource(serviceInfo.logoResId);
        }

        logo.setOnClickListener(clickListener);
        logo.setVisibility(View.VISIBLE);
        titleTextView.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no report is
        // delivered after the fragment pauses.
        cancelReportTask();
    }

    @Override
    public void onClick(View v) {
        // Four lines: build mode, package name, app version with library version and build number
        // in parentheses, then the OAuth host.
        String message =
                String.format("%s application%n%s%n%s/%s(%s)%n%s", getBuildMode(),
                getActivity().getPackageName(), getPackageInfo(getActivity()).versionName,
                "4.62", "3051", getConfig().config.mOauthHost);

        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);

        builder.setPositiveButton("Copy AM report", new CopyReportListener(
                this));

        builder.setNegativeButton("Send AM report", new SendReportListener(
                this));

        AlertDialog dialog = builder.show();
        // Touching outside the dialog does not close it, so it ends through its buttons or the
        // back key.
        dialog.setCanceledOnTouchOutside(false);
    }

    private static String getBuildMode() {
        // The label follows AppStartup.isCompleted(): true gives "Debug", false gives "Release".
        return AppStartup.isCompleted() ? "Debug" : "Release";
    }

    /**
     * Returns null if the package manager cannot find this package. Takes the context, because
     * the report task calls it off the UI thread, when the fragment may be detached.
     */
    private PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo = null;

        try {
            packageInfo =
                    context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Can't find self package", e);
        }

        return packageInfo;
    }

    final void cancelReportTask() {
        // Nothing to do when no task was started or it is already cancelled; cancel(true) also
        // interrupts a running background thread.
        if ((this.reportTask == null) || (this.reportTask.isCancelled()))
            return;
        this.reportTask.cancel(true);
    }

    /**
     * An inner class tied to the enclosing fragment, which is why subclasses outside this file
     * construct it with fragment.super().
     */
    abstract class ReportTask extends AsyncTask<Context, Void, String> {
        private DebugLogoFragment owner;

        ReportTask() {
            this.owner = DebugLogoFragment.this;
        }

        @Override
        protected String doInBackground(Context[] params) {
            // Runs on a background thread; params[0] is the activity the listener passed to
            // execute.
            return buildReport(params);
        }

        protected abstract void deliverReport(Context context,
                String report);

        @Override
        protected void onPostExecute(String report) {
            // A null or empty report is dropped without delivery.
            if (TextUtils.isEmpty(report)) {
                return;
            }
            FragmentActivity activity = this.owner.getActivity();
            // The fragment may have been detached while the task ran; then the report is dropped.
            if (activity == null) {
                return;
            }
            deliverReport(activity, report);
        }

        private String buildReport(Context[] params) {
            Context context = params[0];
            JsonStateBuilder stateBuilder = new JsonStateBuilder();
            // The base object holds account state; the "AccountManager", "Stat" and "Config"
            // sections are then added as top-level keys.
            JSONObject json =
                    stateBuilder.buildJsonObject(context,
                            new YandexAccountsStateProvider());
            try {
                JSONObject applicationInfo = new JSONObject();
                applicationInfo.put("appPackage", context.getPackageName());
                applicationInfo.put("appVersion", this.owner.getPackageInfo(context).versionName);
                applicationInfo.put("libVersion", "4.62");
                applicationInfo.put("libBuildNumber", "3051");
                applicationInfo.put("mode", DebugLogoFragment.getBuildMode());
                json.put("AccountManager", applicationInfo);

                JSONObject statInfo = new JSONObject();
                AnalyticsInfo analyticsInfo = AnalyticsInfo.getInstance();
                statInfo.put("deviceId", analyticsInfo.getDeviceId(true));
                statInfo.put("uuid", analyticsInfo.getUuid(true));
                statInfo.put("amBuild", analyticsInfo.amBuild);
                statInfo.put("amVersion", analyticsInfo.amVersion);
                statInfo.put("masterPackage", analyticsInfo.masterPackage);
                statInfo.put("masterVersion", analyticsInfo.masterVersion);
                statInfo.put("clientPackage", analyticsInfo.clientPackage);
                statInfo.put("clientVersion", analyticsInfo.clientVersion);
                json.put("Stat", statInfo);

                JSONObject configInfo = new JSONObject();
                AmConfig amConfig = this.owner.getConfig();
                configInfo.put("uuid", amConfig.config.mUuid);
                configInfo.put("accountType", amConfig.getAccountType());
                configInfo.put("affinity", amConfig.getAffinity());
                configInfo.put("clientId", amConfig.getClientId());
                configInfo.put("oauthHost", amConfig.config.mOauthHost);
                configInfo.put("packageName", amConfig.getPackageName());
                configInfo.put("isDebug", amConfig.isDebugApp());
                configInfo.put("regHost", amConfig.getRegistratorHost());
                json.put("Config", configInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return stateBuilder.buildJsonString(json);
        }
    }
}
