/*
 * Starts a fresh clipboard report task when its dialog button is pressed, first cancelling any
 * report task the fragment still holds, so only the newest one can deliver.
 */
package com.yandex.auth.login;

import android.content.Context;
import android.content.DialogInterface;

final class CopyReportListener implements DialogInterface.OnClickListener {
    private DebugLogoFragment owner;

    CopyReportListener(DebugLogoFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.owner.cancelReportTask();
        this.owner.reportTask = new CopyReportTask(this.owner);
        this.owner.reportTask.execute(new Context[] { this.owner.getActivity() });
    }
}
