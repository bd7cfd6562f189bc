/*
 * Handles the cancel button of the dialog built by PinningDialogRunnable: it rejects the pending
 * pinning issue, then tells the handler's presenter that it was resolved with false.
 */
package com.yandex.auth.accountops;

import android.content.DialogInterface;

final class NegativeClickListener implements DialogInterface.OnClickListener
{
    private PinningDialogRunnable parent;

    NegativeClickListener(PinningDialogRunnable parent)
    {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        parent.issue.reject();
        parent.handler.uiPresenter.onIssueResolved(false);
    }
}
