/*
 * Runs the registration step where the user enters the code sent to their phone, either by typing
 * it or by having an incoming SMS fill it in. On first creation it starts a send-code task through
 * a ConfirmTasks holder that keeps every running task. The next button stores the code and starts
 * a confirm task. A confirmed code leads to startRegistration, which picks a phonish, retail or
 * fallback task from the registration type in the preferences. The three response callbacks all go
 * to handleResult, which opens NextStepFragment on success. The SMS receiver exists only between
 * onResume and onPause, so codes come in only while the fragment is resumed.
 */
package com.yandex.auth.reg;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.yandex.auth.AmTypes;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.R;
import com.yandex.auth.reg.data.BaseResponse;
import com.yandex.auth.reg.data.CodeConfirmResponse;
import com.yandex.auth.reg.data.CodeSentResponse;
import com.yandex.auth.reg.data.ErrorType;
import com.yandex.auth.reg.data.RetryResponse;
import com.yandex.auth.reg.data.SubmitResponse;
import com.yandex.auth.reg.tasks.ConfirmCodeTask;
import com.yandex.auth.reg.tasks.FallbackTask;
import com.yandex.auth.reg.tasks.PhonishTask;
import com.yandex.auth.reg.tasks.RetailTask;
import com.yandex.auth.reg.tasks.SendCodeTask;
import com.yandex.auth.reg.tasks.TaskOwner;
import com.yandex.auth.reg.validation.CodeValidation;
import com.yandex.auth.reg.validation.Validation;
import com.yandex.auth.util.AndroidUtils;
import com.yandex.auth.util.ButtonFocusHelper;
import com.yandex.auth.util.ButtonStateController;

import java.util.HashMap;
import java.util.Map;

public class PhoneConfirmFragment extends BaseRegistrationFragment implements
		View.OnClickListener, YandexSmsReceiver.SmsCodeListener,
		PhonishTask.PhonishListener, RetailTask.RetailListener,
		FallbackTask.FallbackListener, SendCodeTask.SendCodeListener,
        ConfirmCodeTask.ConfirmCodeListener {

    /**
     * Name under which the task holder is looked up in onActivityCreated.
     */
    private static final String TAG = "Reg.ConfirmPhone";

	private TextView phoneText;
	private EditText codeInput;
	private Button nextButton;
	/**
	 * Non-null only between onResume and onPause; onPause tests it to know whether there is a
	 * receiver to unregister.
	 */
	private YandexSmsReceiver smsReceiver;

	static {
	    AndroidUtils.initLog(PhoneConfirmFragment.class);
	}

	/**
	 * Keeps all five task references; getOwner returns the holder's target fragment cast to
	 * PhoneConfirmFragment, and a target of another type throws ClassCastException.
	 */
	public static class ConfirmTasks extends TaskFragment implements TaskOwner {
	    private SendCodeTask sendCodeTask;
        private ConfirmCodeTask confirmCodeTask;
        /**
         * These three tasks are the final registration calls, and startRegistration runs only one
         * of them per call.
         */
        private FallbackTask fallbackTask;
        private PhonishTask phonishTask;
        private RetailTask retailTask;

        @Override
        public final Object getOwner() {
            return (PhoneConfirmFragment) getTargetFragment();
        }
	};

	private ConfirmTasks tasks;

	@Override
	protected final Validation createValidator() {
	    return new CodeValidation( this );
	}

	@Override
    protected final Map<String, String> getFieldNames() {
		Map<String, String> result = new HashMap<>();
		// The outside name phone_number is shown on the local code field, whose view and error ids
		// below are keyed by "code".
		result.put("phone_number", "code");
		
		return result;
	}

	@Override
    protected final Map<String, Integer> getFieldViewIds() {
        Map<String, Integer> result = new HashMap<>();
        result.put("code", R.id.am_phone_confirmation);
        return result;
    }    
	
    @Override
    protected final Map<String, Integer> getErrorViewIds() {
        Map<String, Integer> result = new HashMap<>();
        result.put("code", R.id.am_phone_confirmation_error);
        return result;
    }    

    @Override
    protected final int getLayoutId() {
        return ThemeHelper.themedLayout(R.layout.am_reg_phone_confirm);
    }

    @Override
	public void onResume() {
		super.onResume();

        // A new receiver with this fragment as its code listener is made on every resume, and it
        // is unregistered again on pause.
        smsReceiver = new YandexSmsReceiver(this);
        IntentFilter smsFilter = YandexSmsReceiver.createSmsFilter();
        getActivity().registerReceiver(smsReceiver, smsFilter);
	}
	
	@Override
	public void onPause() {
		super.onPause();

		if (smsReceiver != null) {
            getActivity().unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
	}

	@Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        nextButton = (Button) v.findViewById(R.id.am_actionbar_button_next);
        codeInput = (EditText) v.findViewById(R.id.am_phone_confirmation);
        phoneText = (TextView) v.findViewById(R.id.am_phone_text);

        ButtonFocusHelper.attach(new ButtonFocusHelper(nextButton), v);
    }
    
    @Override
    protected final int getTitleResId() {
        return R.string.reg_confirm_header;
    }

    @Override
    protected final void setupViews() {
		super.setupViews();
		nextButton.setOnClickListener(this);
		
		ButtonStateController.bind(codeInput, nextButton);

        // Only the MUSIC_UA theme changes the phone text: it shows a generic prompt when no phone
        // is stored, and otherwise the label, a space and the stored number.
        if (AmTypes.Theme.MUSIC_UA.equals(ThemeHelper.currentTheme())) {
            String phone = RegistrationManager.getPhone(AuthHelper.getRegistrationPreferences());
            if (TextUtils.isEmpty(phone)) {
                phoneText.setText(R.string.reg_phone_confirmation_text);
            } else {
                phoneText.setText(getString(R.string.am_reg_confirm_code_number_music_ua)
                        + " " + phone);
            }
        }
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        tasks = findTaskFragment(ConfirmTasks.class, TAG);

        // The send task runs only on first creation; a restore starts no new send.
        if (savedInstanceState == null) {
            TaskFragment.cancelTask(tasks.sendCodeTask);
            tasks.sendCodeTask = new SendCodeTask(tasks, tasks.getAppContext());
            tasks.sendCodeTask.execute();
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		releaseTaskFragment(tasks);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.am_actionbar_button_next) {
            SharedPreferences regPrefs = AuthHelper.getRegistrationPreferences();

            // While some field status is not valid, the typed code is stored and checked by a
            // confirm task; once all are valid, the click goes straight to startRegistration and
            // the code is not sent for checking again.
            if (! FieldStatusTracker.allValid(regPrefs)) {
			showProgress();

			String code = codeInput.getText().toString();
			RegistrationManager.setConfirmationCode(regPrefs, code);

			TaskFragment.cancelTask(tasks.confirmCodeTask);
			tasks.confirmCodeTask = new ConfirmCodeTask(tasks, tasks.getAppContext());
			tasks.confirmCodeTask.execute();
            } else {
                startRegistration();
            }
		}
	}

    // The final task depends on the registration type stored by the previous step.
    private void startRegistration() {
        // Any type other than "phonish" or "retail", null included, falls through to the fallback
        // task.
        final String prevType = tasks.getRegPreferences().getString("registration.type", null);

        if ("phonish".equals(prevType)) {
            TaskFragment.cancelTask(tasks.phonishTask);
            tasks.phonishTask = new PhonishTask(tasks, tasks.getAppContext());
            tasks.phonishTask.execute();
        } else if ("retail".equals(prevType)) {
            TaskFragment.cancelTask(tasks.retailTask);
            tasks.retailTask = new RetailTask(tasks, tasks.getAppContext());
            tasks.retailTask.execute();
        } else {
            TaskFragment.cancelTask(tasks.fallbackTask);
            tasks.fallbackTask = new FallbackTask(tasks, tasks.getAppContext());
            tasks.fallbackTask.execute();
        }
    }

	@Override
    public final void onCodeSentResponse(CodeSentResponse response) {
		// An OK status changes nothing on screen; any other status goes to handleError. No
		// progress was shown for the send, so none is hidden here.
		if (response.getStatus() == ErrorType.OK) {
			new StringBuilder("Code not sent. Data: ").append(response);
		} else {
		    handleError(response);
		}
	}

	@Override
    public final void onCodeConfirmResponse(CodeConfirmResponse response) {
		hideProgress();
		
		if (response.getStatus() == ErrorType.OK) {
			// Status 1 marks the code valid. Registration starts only while resumed; a result that
			// lands while paused leaves it to the next click, which goes straight to
			// startRegistration if allValid then holds.
			FieldStatusTracker.setStatus("code", 1);
			
			codeInput.setSelected(true);

            if (isResumed()) {
			    startRegistration();
			}
		} else {
		    handleFieldError(response, "code");
		}
	}

	@Override
    public final void onCodeReceived(String code) {
		// An SMS code only fills the field and is not confirmed on its own; the user still presses
		// next.
		if (isResumed()) {
		    codeInput.setText(code);
		}
	}

	@Override
    public final void onSubmitResponse(SubmitResponse response) {
	    handleResult(response);
	}
	
	@Override
    public final void onRetryResponse(SubmitResponse response) {
	    handleResult(response);
	}

    @Override
    public final void onRetryPromptResponse(RetryResponse response) {
        handleResult(response);
    }

    /**
     * Shared by the three response callbacks: OK moves on to NextStepFragment, and any other
     * status goes to handleError without a field name.
     */
    private void handleResult(BaseResponse response) {
        if (response.getStatus() == ErrorType.OK) {
            showFragment(new NextStepFragment());
        } else {
            handleError(response);
        }
    }
}
