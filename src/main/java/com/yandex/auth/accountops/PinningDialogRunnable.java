/*
 * Builds and shows an alert dialog about a certificate pinning issue, with OK and cancel buttons;
 * TrustIssueHandler posts it to the main looper. The button listeners read the package-private
 * handler and issue fields to settle the issue and notify the presenter.
 */
package com.yandex.auth.accountops;

import android.app.AlertDialog;
import android.content.Context;

import com.yandex.network.pinning.PinningIssue;
import com.yandex.auth.R;

final class PinningDialogRunnable implements Runnable
{
    /**
     * Package-private so PositiveClickListener and NegativeClickListener can reach the presenter
     * and the issue.
     */
    final TrustIssueHandler handler;
    final PinningIssue issue;
    private Context context;

    PinningDialogRunnable(TrustIssueHandler handler, Context context, PinningIssue issue)
    {
        this.handler = handler;
        this.context = context;
        this.issue = issue;
    }

    @Override
    public final void run()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.ssl_pinning_dialog_text);
        builder.setPositiveButton(R.string.ssl_pinning_dialog_ok, new PositiveClickListener(this));
        builder.setNegativeButton(R.string.ssl_pinning_dialog_cancel, new NegativeClickListener(this));
        builder.show();
    }
}
