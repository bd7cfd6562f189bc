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
    public final void onClick(DialogInterface unused, int w)
    {
        parent.issue.accept();
        parent.handler.uiPresenter.onIssueResolved(true);
    }
}
