/*
 * Runs the registration step that shows a captcha image, takes the user's answer and sends it on.
 * onViewCreated finds the views and setupViews binds the clicks. onActivityCreated then finds a
 * CaptchaTasks holder under TAG, and the holder keeps the running tasks and the last loaded image
 * apart from this fragment. Load results arrive in onCaptchaResponse, which shows the image and
 * stores its key in the registration preferences. The next button stores the typed answer and
 * starts a submit, and its result in onSubmitResponse opens NextStepFragment on success. A
 * validation result in onCaptchaValidated either reloads a new image for a wrong answer or starts
 * the submit for a right one.
 */
package com.yandex.auth.reg;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.R;
import com.yandex.auth.reg.data.CaptchaResponse;
import com.yandex.auth.reg.data.ErrorType;
import com.yandex.auth.reg.data.SubmitResponse;
import com.yandex.auth.reg.tasks.LoadCaptchaTask;
import com.yandex.auth.reg.tasks.SubmitCaptchaTask;
import com.yandex.auth.reg.tasks.TaskOwner;
import com.yandex.auth.reg.tasks.ValidateCaptchaTask;
import com.yandex.auth.reg.validation.CaptchaValidation;
import com.yandex.auth.reg.validation.Validation;
import com.yandex.auth.util.AndroidUtils;
import com.yandex.auth.util.ButtonFocusHelper;
import com.yandex.auth.util.ButtonStateController;

import java.util.HashMap;
import java.util.Map;

public class CaptchaFragment extends BaseRegistrationFragment implements
        View.OnClickListener, SubmitCaptchaTask.CaptchaSubmitListener,
        LoadCaptchaTask.LoadCaptchaListener,
        ValidateCaptchaTask.ValidateCaptchaListener {
    /**
     * Name under which the task holder is looked up in onActivityCreated.
     */
    private static final String TAG = "Reg.Captcha";
	private ImageView captchaView;
	private EditText captchaText;
	private Button nextButton;
	private ImageButton refreshButton;
	/**
	 * Registration preferences, set in onActivityCreated; the click handler and the captcha
	 * callbacks write the answer and the key through it, so they rely on that call having run
	 * first.
	 */
	private SharedPreferences prefs;

    static {
        AndroidUtils.initLog(CaptchaFragment.class);
    }
//-----------------------------------------
    public static class CaptchaTasks extends TaskFragment implements TaskOwner {
        private SubmitCaptchaTask submitTask;
        private LoadCaptchaTask loadTask;
        private ValidateCaptchaTask validateTask;

        /**
         * Last successfully loaded image, or null when none is kept; null makes a first
         * onActivityCreated start a load, and a wrong answer resets it to null.
         */
        private Drawable captchaImage;

        @Override
        public final Object getOwner() {
            // A target of another fragment type makes this cast throw ClassCastException; a null
            // target is returned as null.
            return (CaptchaFragment) getTargetFragment();
        }
    }
//-----------------------------------------

    private CaptchaTasks tasks;

	@Override
	protected final Validation createValidator() {
	    return new CaptchaValidation( this );
	}

	@Override
	protected final Map<String, String> getFieldNames() {
        // Maps the outside field name to the local name that keys getFieldViewIds and
        // getErrorViewIds; here both names are "captcha".
        Map<String, String> result = new HashMap<>();
		result.put("captcha", "captcha");
		return result;
	}

	@Override
	protected final Map<String, Integer> getFieldViewIds() {
        Map<String, Integer> result = new HashMap<>();
		result.put("captcha", R.id.am_captcha_text);
		return result;
	}

    @Override
    protected final Map<String, Integer> getErrorViewIds() {
        Map<String, Integer> result = new HashMap<>();
        result.put("captcha", R.id.am_captcha_text_error);
        return result;
    }

	@Override
    protected final int getLayoutId() {
        return R.layout.am_reg_captcha;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        captchaView = (ImageView) v.findViewById(R.id.am_captcha_view);
        captchaText = (EditText) v.findViewById(R.id.am_captcha_text);
        nextButton = (Button) v.findViewById(R.id.am_actionbar_button_next);
        refreshButton = (ImageButton) v.findViewById(R.id.am_captcha_refresh);

        ButtonFocusHelper.attach(new ButtonFocusHelper(nextButton), v);
    }

    @Override
    protected final int getTitleResId() {
        return R.string.reg_captcha_header;
    }
    
    @Override
    protected final void setupViews() {
		super.setupViews();
		nextButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		
		if (!AndroidUtils.isSdkAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
		    captchaText.clearFocus();
		}

		ButtonStateController.bind(captchaText, nextButton);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The keyboard is requested only on first creation, not when restoring.
		if (savedInstanceState == null) {
		    if (!AndroidUtils.isSdkAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
		        captchaText.clearFocus();
		    }
		    ((InputMethodManager) captchaText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
		            .showSoftInput(captchaText, InputMethodManager.SHOW_IMPLICIT);
		}
		
		prefs = AuthHelper.getRegistrationPreferences();

        // The holder has to be found before any task starts, because each task is created with it
        // and each click reads it.
        tasks = findTaskFragment(CaptchaTasks.class, TAG);

        // Only a fresh start with no kept image loads a captcha; on a restore onViewStateRestored
        // puts the kept image back, so the shown image and its stored key stay paired.
        if (savedInstanceState == null) {
            if (tasks.captchaImage == null) {
                showProgress();
                // Cancelling the earlier load first leaves only the newest load able to set the
                // image and key; the same cancel-then-create order is used for every task in these
                // fragments.
                TaskFragment.cancelTask(tasks.loadTask);
                tasks.loadTask = new LoadCaptchaTask(tasks, tasks.getAppContext());
                tasks.loadTask.execute();
            }
        }
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		releaseTaskFragment(tasks);
	}

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Guards against a call before onActivityCreated has found the holder; with no kept image
        // the view keeps what the layout gave it.
        if (tasks != null) {
            if (tasks.captchaImage != null) {
                captchaView.setImageDrawable(tasks.captchaImage);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
	public void onClick(View v) {
		if(v == nextButton) {
			showProgress();

			// The text is stored as typed, empty included, and reaches the submit only through the
			// preferences, since SubmitCaptchaTask gets just the holder and the app context.
			String response = captchaText.getText().toString();
			RegistrationManager.setCaptchaAnswer(prefs, response);
			TaskFragment.cancelTask(tasks.submitTask);
			tasks.submitTask = new SubmitCaptchaTask(tasks, tasks.getAppContext());
			tasks.submitTask.execute();
		} else if(v == refreshButton) {
			showProgress();
			TaskFragment.cancelTask(tasks.loadTask);
			tasks.loadTask = new LoadCaptchaTask(tasks, tasks.getAppContext());
			tasks.loadTask.execute();
		}
	}
	
	@Override
    public final void onCaptchaResponse(CaptchaResponse response) {
		hideProgress();
		
		// On OK the bitmap is wrapped with this fragment's resources, kept in the holder for
		// restores, and the old answer is cleared because it belonged to the previous image; the
		// new key replaces the stored one. Any other status is shown against the captcha field.
		if (response.getStatus() == ErrorType.OK) {
			BitmapDrawable image = new BitmapDrawable(getResources(), response.image);
			tasks.captchaImage = image;
			captchaView.setImageDrawable(image);
			captchaText.setText("");
			RegistrationManager.setCaptchaKey(prefs, response.key);
		} else {
			handleFieldError(response, "captcha");
		}
	}
	
	@Override
    public final void onCaptchaValidated(com.yandex.auth.reg.data.CaptchaValidation response) {
		if (response.getStatus() == ErrorType.OK) {
			// A wrong answer clears the input, sets the field to status 2 with the error text, and
			// drops the kept image so a recreated fragment will not show it; progress stays up
			// until the reload answers in onCaptchaResponse.
			if(! response.valid) {

				captchaText.setText("");
				
				FieldStatusTracker.setStatus("captcha", 2, "empty", getString(R.string.reg_captcha_error));
				
				tasks.captchaImage = null;

				// wrong answer: load a new captcha
				TaskFragment.cancelTask(tasks.loadTask);
				tasks.loadTask = new LoadCaptchaTask(tasks, tasks.getAppContext());
				tasks.loadTask.execute();
			} else {
				hideProgress();
				
				FieldStatusTracker.setStatus("captcha", 1);
				
				// right answer: go on with the registration, which submits the stored answer
				TaskFragment.cancelTask(tasks.submitTask);
				tasks.submitTask = new SubmitCaptchaTask(tasks, tasks.getAppContext());
				tasks.submitTask.execute();
			}
		} else {
			handleFieldError(response, "captcha");
		}
	}
	
	@Override
    public final void onSubmitResponse(SubmitResponse response) {
		// Progress is hidden for both outcomes; only an OK status moves on, and any other goes to
		// handleError without a field name.
		hideProgress();
		
		if (response.getStatus() == ErrorType.OK) {
			showFragment(new NextStepFragment());
		} else {
			handleError(response);
		}
	}
}
