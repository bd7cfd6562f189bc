/*
 * Base for registration screens: it inflates a subclass layout, builds the subclass validation and
 * registers it with FieldStatusTracker on create and on each resume, so the screen in front
 * receives status updates. States from that validation reach error views and the activated state
 * of fields through onStateChanged. Replies go through handleError, which sends captcha.required
 * to the captcha step, a first error mapped to one of this screen's error views into the tracker,
 * and anything else into a toast. Retained TaskFragments are found or added by tag and pointed
 * back at this screen.
 */
package com.yandex.auth.reg;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.yandex.auth.R;
import com.yandex.auth.base.AmActivity;
import com.yandex.auth.reg.data.BaseResponse;
import com.yandex.auth.reg.data.ErrorType;
import com.yandex.auth.reg.data.FieldError;
import com.yandex.auth.reg.validation.FieldState;
import com.yandex.auth.reg.validation.FieldStates;
import com.yandex.auth.reg.validation.Validation;

import java.util.Map;

/**
 * A step of the registration: one layout, its fields with error views, and a validation whose
 * state changes are shown on those views. Server errors of a field go under it; other errors are
 * shown as a toast, and "captcha.required" opens the captcha step.
 */
public abstract class BaseRegistrationFragment extends Fragment implements Validation.StateListener {

    public interface PhoneResultListener {
        void onPhoneResult(BaseResponse response);

        void restartPhoneCheck();

        void onLayoutChanged(View view);
    }

    /** Set when a later step found the track unusable and the phone check has to start over. */
    protected boolean restartRequested;
    private Validation validation;

    protected abstract Validation createValidator();

    /** Server field name to the field name of this screen. */
    protected abstract Map<String, String> getFieldNames();

    /**
     * Keys are this screen's field names, as in getErrorViewIds; a key may be absent, and then no
     * field view is activated.
     */
    protected abstract Map<String, Integer> getFieldViewIds();

    /**
     * Every key needs a state in the validation and an error view in the layout, since
     * onStateChanged null-checks neither.
     */
    protected abstract Map<String, Integer> getErrorViewIds();

    protected abstract int getLayoutId();

    protected abstract int getTitleResId();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context must be an AmActivity; its provider becomes the theme for ThemeHelper's
        // static lookups.
        ThemeHelper.provider = ((AmActivity) context).authProvider;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        validation = createValidator();
        // The tracker holds one validation, so it is registered here and again in onResume to
        // reclaim it after another screen such as captcha.
        FieldStatusTracker.track(validation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        FieldStatusTracker.track(validation);
    }

    /** Sets the title and shows the current field states; subclasses bind their buttons. */
    protected void setupViews() {
        TextView header = ((AmActivity) getActivity()).header;
        if (header != null) {
            header.setText(getTitleResId());
        }
        // Draws the states already in the validation, so a recreated view shows earlier errors at
        // once.
        onStateChanged(validation.states);
    }

    @Override
    public void onStateChanged(FieldStates states) {
        View root = getView();
        // State changes can arrive before the view exists or after it is gone; they are dropped,
        // and setupViews redraws them later.
        if (root == null) {
            return;
        }
        for (Map.Entry<String, Integer> entry : getErrorViewIds().entrySet()) {
            FieldState state = states.get(entry.getKey());
            TextView errorView = (TextView) root.findViewById(entry.getValue());
            Integer fieldId = getFieldViewIds().get(entry.getKey());
            View field = fieldId == null ? null : root.findViewById(fieldId);
            // Status 2 is the error state; for example status 1 hides the error view and
            // deactivates the field.
            boolean error = state.state == 2;
            errorView.setText(error ? state.message : null);
            errorView.setVisibility(error ? View.VISIBLE : View.GONE);
            if (field != null) {
                field.setActivated(error);
            }
        }
    }

    protected final RegistrationFragmentsActivity getRegActivity() {
        return (RegistrationFragmentsActivity) getActivity();
    }

    protected final void showProgress() {
        setProgressVisible(true);
    }

    protected final void hideProgress() {
        setProgressVisible(false);
    }

    private void setProgressVisible(boolean visible) {
        if (getActivity() != null) {
            View progress = getActivity().findViewById(R.id.am_progress);
            if (progress != null) {
                progress.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /** The error of a field of this screen goes under it; any other is shown as a message. */
    protected final void handleError(BaseResponse response) {
        hideProgress();
        // Checked before field errors because the captcha step replaces this screen rather than
        // marking a field.
        if (response.hasError("captcha.required")) {
            showFragment(new CaptchaFragment());
            return;
        }
        if (response.hasErrors()) {
            // Only the first error counts. Example: code "phone.invalid" gives server field
            // "phone"; if getFieldNames maps it to a name with an error view, the message goes
            // under that field.
            FieldError error = response.errors.get(0);
            String field = getFieldNames().get(error.field);
            if (field != null && getErrorViewIds().containsKey(field)) {
                handleFieldError(response, field);
                return;
            }
        }
        // A response with no errors at all, such as a transport failure, also lands here with its
        // status text.
        showMessage(localizedMessage(response));
    }

    /** The first error of the response (or the transport failure) is shown under the field. */
    protected final void handleFieldError(BaseResponse response, String field) {
        hideProgress();
        // type is the server field of the first error, or null for a transport failure; the
        // tracker stores it with status 2.
        String type = response.hasErrors() ? response.errors.get(0).field : null;
        FieldStatusTracker.setStatus(field, 2, type, localizedMessage(response));
    }

    private String localizedMessage(BaseResponse response) {
        if (!response.hasErrors()) {
            return ErrorLocalizer.getErrorMessage(getResources(), response.getStatus());
        }
        FieldError error = response.errors.get(0);
        new ErrorLocalizer(getResources()).localize(error);
        // a server code neither table knows gets the generic text rather than none
        if (error.getType() == 2 && !new ServerCodeErrorMessages().messages.containsKey(error.code)) {
            return ErrorLocalizer.getErrorMessage(getResources(), ErrorType.UNKNOWN_ERROR);
        }
        return error.getMessage();
    }

    private void showMessage(String message) {
        if (message != null && getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    /** The next step replaces this one; back returns here. */
    protected final void showFragment(Fragment fragment) {
        // Allowing state loss lets a step advance from a callback that arrives after
        // onSaveInstanceState; such a transaction may be lost on restore.
        getFragmentManager().beginTransaction()
                .replace(R.id.reg_fragment_layout_main, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @SuppressWarnings("unchecked")
    protected final <T extends TaskFragment> T findTaskFragment(Class<T> type, String tag) {
        FragmentManager manager = getFragmentManager();
        // The tag names one instance per fragment manager, so a retained TaskFragment survives
        // recreation and is reused here.
        T tasks = (T) manager.findFragmentByTag(tag);
        if (tasks == null) {
            try {
                tasks = type.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            manager.beginTransaction().add(tasks, tag).commitAllowingStateLoss();
        }
        // Refreshed on every lookup, since a retained instance may outlive the activity that first
        // set these.
        tasks.appContext = getActivity().getApplicationContext();
        tasks.config = ((AmActivity) getActivity()).config;
        // Results go to whichever screen looked the tasks up last.
        tasks.setTargetFragment(this, 0);
        return tasks;
    }

    protected final void releaseTaskFragment(TaskFragment tasks) {
        // Cleared only while this screen is still the target, so a newer screen that took over
        // stays attached.
        if (tasks != null && tasks.getTargetFragment() == this) {
            tasks.setTargetFragment(null, 0);
        }
    }

    protected final void setupEula(TextView eulaText) {
        eulaText.setText(Html.fromHtml(getString(R.string.am_reg_eula)));
        eulaText.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
