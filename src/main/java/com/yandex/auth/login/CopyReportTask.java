/*
 * Delivers a finished debug report by copying it to the system clipboard, then confirms the copy
 * with a long toast.
 */
package com.yandex.auth.login;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.yandex.auth.util.AndroidUtils;

final class CopyReportTask extends DebugLogoFragment.ReportTask {

    CopyReportTask(DebugLogoFragment fragment) {
        fragment.super();
    }

    @Override
    protected final void deliverReport(Context context, String report) {
        // When this SDK check fails, the older text-only clipboard API is used; otherwise the
        // report goes in as a plain-text ClipData with an empty label.
        if (!AndroidUtils.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
            ClipboardManager clipboard =
                    (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setText(report);
            }
        } else {
            android.content.ClipboardManager clipboard =
                    (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("", report);
                clipboard.setPrimaryClip(clip);
            }
        }

        // The toast shows even when no clipboard service was returned and nothing was copied.
        Toast.makeText(context, "Report copied", Toast.LENGTH_LONG).show();
    }
}
