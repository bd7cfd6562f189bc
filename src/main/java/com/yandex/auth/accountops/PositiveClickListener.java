/*
 * Handles the OK button of the dialog built by PinningDialogRunnable: it accepts the pending
 * pinning issue, then tells the handler's presenter that it was resolved with true.
 */
package com.yandex.auth.accountops;

import android.content.DialogInterface;

final class PositiveClickListener implements DialogInterface.OnClickListener
{
    private PinningDialogRunnable parent;

    PositiveClickListener(PinningDialogRunnable parent)
    {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        parent.issue.accept();
        parent.handler.uiPresenter.onIssueResolved(true);
    }
}
