/*
 * Shows a retained two-button dialog that lets the user accept or reject a pending PinningIssue,
 * and reports the choice to an IssueResolveListener. Proceed accepts the issue and reports true.
 * Any dismissal that leaves the issue unresolved, Cancel included, rejects it and reports false
 * from onDismiss. The issue and listener must be set before the dialog is shown, and the dismiss
 * event is passed on to the hosting activity when it implements OnDismissListener.
 */
package com.yandex.sslpinning;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.yandex.network.pinning.PinningIssue;

public class SslPinningDialogFragment extends DialogFragment implements View.OnClickListener {

    private PinningIssue issue;
    private IssueResolveListener listener;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Retaining the instance keeps issue and listener, which are not saved to the bundle,
        // across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // dialog styling
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = SslPinningResources.Styles.SslPinningDialog_Window;

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // make dialog window fully transparent
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // get dialog view from resources
        final View view = inflater.inflate(SslPinningResources.Layouts.ssl_pinning_dialog, container, false);

        // configure buttons
        final Button proceedButton = (Button) view.findViewById(SslPinningResources.Ids.ssl_pinning_button_proceed);
        final Button cancelButton = (Button) view.findViewById(SslPinningResources.Ids.ssl_pinning_button_cancel);

        proceedButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == SslPinningResources.Ids.ssl_pinning_button_proceed) {
            proceed();
        } else if (id == SslPinningResources.Ids.ssl_pinning_button_cancel) {
            cancel();
        }
    }

    public void setIssue(PinningIssue issue) {
        this.issue = issue;
    }

    public void setListener(IssueResolveListener listener) {
        this.listener = listener;
    }

    private void cancel() {
        // Cancel does not reject directly; the dismissal reaches onDismiss, which rejects the
        // still-unresolved issue and reports false.
        dismissAllowingStateLoss();
    }

    private void proceed() {
        dismissAllowingStateLoss();

        // With no issue set, proceed only closes the dialog and the listener hears nothing.
        if (issue != null) {
            issue.accept();

            notifyResult(true);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        // getActivity returns null once the fragment is detached, which the forwarding step below
        // checks for.
        final FragmentActivity activity = getActivity();

        // if the issue was not resolved by the user -- reject it
        if (issue != null && !issue.isResolved()) {
            issue.reject();

            notifyResult(false);
        }

        // propagate dismiss listener to activity
        if (activity != null && activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialogInterface);
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            // keep the retained dialog from sending its dismiss message
            if (getRetainInstance()) {
                // Otherwise tearing down the retained dialog's view on a configuration change
                // would fire onDismiss and reject an issue the user has not decided on yet.
                dialog.setDismissMessage(null);
            }
        }
        super.onDestroyView();
    }

    private void notifyResult(boolean allowed) {
        // Without a listener the result goes unreported, though the issue is still accepted or
        // rejected.
        if (listener != null) {
            listener.onIssueResolved(allowed);
        }
    }
}
