package com.yandex.auth.login;

import android.content.Context;
import android.content.Intent;

/**
 * Hands the report to whatever app the user picks to send text with.
 */
final class SendReportTask extends DebugLogoFragment.ReportTask {

    SendReportTask(DebugLogoFragment fragment) {
        fragment.super();
    }

    @Override
    protected final void deliverReport(Context context, String report) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "AM report");
        intent.putExtra(Intent.EXTRA_TEXT, report);
        context.startActivity(Intent.createChooser(intent, "Send AM report"));
    }
}
