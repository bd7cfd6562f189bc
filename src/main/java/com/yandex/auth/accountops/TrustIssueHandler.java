/*
 * Receives certificate pinning issues and settles each one, either at once from a shared static
 * state or through a dialog. With a FragmentManager it shows SslPinningDialogs; with a Context it
 * posts a PinningDialogRunnable to the main looper. Both targets are held by weak reference, and
 * the issue is rejected when the target has been collected. AccountUpdateTask unregisters the
 * handler from PinningManager when its request ends.
 */
package com.yandex.auth.accountops;

import android.content.Context;
import android.os.Handler;

import com.yandex.network.pinning.PinningIssue;
import com.yandex.network.pinning.TrustIssueListener;
import com.yandex.sslpinning.IssueResolveListener;
import com.yandex.sslpinning.SslPinningDialogs;

import java.lang.ref.WeakReference;

public final class TrustIssueHandler implements TrustIssueListener
{
    /**
     * 0 means a dialog is shown; 1 accepts and 2 rejects each issue without a dialog; any other
     * value leaves the issue unsettled. It is static, so every handler instance shares it.
     */
    static int dialogState = 0;

    /**
     * Only one of the two references is set, depending on the constructor used; the other stays
     * null. Weak references keep the handler from holding the fragment manager or context alive.
     */
    private WeakReference<android.support.v4.app.FragmentManager> fragmentManagerRef;
    private WeakReference<Context> contextRef;
    /**
     * Passed to SslPinningDialogs and called by the two click listeners with the outcome.
     */
    public IssueResolveListener uiPresenter = new IssueResolutionListener();

    public TrustIssueHandler(final android.support.v4.app.FragmentManager fragmentManager)
    {
        fragmentManagerRef = new WeakReference<android.support.v4.app.FragmentManager>(fragmentManager);
    }

    public TrustIssueHandler(final Context context)
    {
        contextRef = new WeakReference<Context>(context);
    }

    @Override
    public final void onTrustIssue(PinningIssue issue)
    {
        if (dialogState == 0)
        {
            // The FragmentManager path is taken whenever that constructor was used; the Context
            // path is used only otherwise.
            if (fragmentManagerRef != null)
            {
                android.support.v4.app.FragmentManager fragmentManager = fragmentManagerRef.get();
                if (fragmentManager != null)
                {
                    SslPinningDialogs.show(fragmentManager, issue, uiPresenter);
                }
                else
                {
                    issue.reject();
                }
            }
            else
            {
                if (contextRef != null)
                {
                    Context context = contextRef.get();
                    if (context != null)
                    {
                        // Posted to the context's main looper, so the dialog is built on the UI
                        // thread whichever thread reported the issue.
                        new Handler(context.getMainLooper()).post(new PinningDialogRunnable(this, context, issue));
                    }
                    else
                    {
                        issue.reject();
                    }
                }
            }
        }
        else
        {
            if (dialogState == 1)
            {
                issue.accept();
            }
            else
            {
                if (dialogState == 2)
                {
                    issue.reject();
                }
            }
        }
    }
}
