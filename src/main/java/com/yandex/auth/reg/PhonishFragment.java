/*
 * Runs the registration step that asks for a phone number, checks it with the server and moves on
 * to PhoneConfirmFragment once every field is valid. onActivityCreated stores the type "phonish"
 * and the client language in the registration preferences and prefills the number unless MUSIC_UA
 * is the theme. It also starts a session task, at most once per holder. The PhonishTasks holder
 * keeps that session and passes it to each SubmitPhoneTask. The next button stores the number,
 * with the spinner's code in front under MUSIC_UA, and starts a submit. The answer comes back in
 * onPhoneValidationResponse, which either shows the first field error or stores the number the
 * server returned.
 */
package com.yandex.auth.reg;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.yandex.auth.AmTypes;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.R;
import com.yandex.auth.reg.data.BaseResponse;
import com.yandex.auth.reg.data.ErrorType;
import com.yandex.auth.reg.data.FieldError;
import com.yandex.auth.reg.data.PhoneValidationResponse;
import com.yandex.auth.reg.tasks.SessionTask;
import com.yandex.auth.reg.tasks.SubmitPhoneTask;
import com.yandex.auth.reg.tasks.TaskOwner;
import com.yandex.auth.reg.validation.PhoneValidation;
import com.yandex.auth.reg.validation.Validation;
import com.yandex.auth.util.AndroidUtils;
import com.yandex.auth.util.ButtonFocusHelper;
import com.yandex.auth.util.ButtonStateController;
import com.yandex.auth.widget.PhoneCodeSpinner;
import com.yandex.auth.widget.music.MusicPhoneCodeAdapter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PhonishFragment extends BaseRegistrationFragment implements
		View.OnClickListener, BaseRegistrationFragment.PhoneResultListener,
        SessionTask.SessionListener, SubmitPhoneTask.SubmitPhoneListener {
	
    static {
        AndroidUtils.initLog(PhonishFragment.class);
    }

    /**
     * Name under which the task holder is looked up in onActivityCreated.
     */
    private static final String TAG = "Reg.Phonish";
    
	private EditText phoneInput;
	private TextView eulaText;
	private Button nextButton;
	private PhoneCodeSpinner countrySpinner;
	/**
	 * Registration preferences, set in onActivityCreated before any click or response can write
	 * the phone.
	 */
	private SharedPreferences prefs;

    /**
     * Holds the session and submit tasks; getOwner returns the target fragment cast to
     * PhonishFragment.
     */
    public static class PhonishTasks extends TaskFragment implements TaskOwner {
        private SessionTask sessionTask;
        private SubmitPhoneTask submitTask;

        @Override
        public final Object getOwner() {
            return (PhonishFragment) getTargetFragment();
        }

        /**
         * Cancels both tasks but clears only sessionTask; the stale submit reference is cancelled
         * again by the next startPhoneSubmit.
         */
        @Override
        public final void cancelTasks() {
            cancelTask(sessionTask);
            cancelTask(submitTask);
            sessionTask = null;
        }

        /**
         * Each submit is built on the current sessionTask, which is null if no session was started
         * or after cancelTasks.
         */
        public final void startPhoneSubmit() {
            cancelTask(submitTask);
            submitTask = new SubmitPhoneTask(this, sessionTask, getAppContext());
            submitTask.execute();
        }
    };
    
    private PhonishTasks tasks;

    @Override
    protected final Validation createValidator() {
        return new PhoneValidation(this);
    }

    @Override
    protected final Map<String, String> getFieldNames() {
		Map<String, String> result = new HashMap<>();
        // Maps the outside name phone_number to the local name "phone" that keys the view and
        // error ids below.
        result.put("phone_number", "phone");
        
        return result;
    }

    @Override
    protected final Map<String, Integer> getFieldViewIds() {
        Map<String, Integer> result = new HashMap<>();
        result.put("phone", R.id.am_phonish_phone);
        return result;
    }       
    
    @Override
    protected final Map<String, Integer> getErrorViewIds() {
        Map<String, Integer> result = new HashMap<>();
        result.put("phone", R.id.am_phonish_phone_error);
        return result;
    }    
     
    @Override
    protected final int getLayoutId() {
        return ThemeHelper.themedLayout(R.layout.am_reg_phonish);
    }
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        phoneInput = (EditText) v.findViewById(R.id.am_phonish_phone);
        eulaText = (TextView) v.findViewById(R.id.am_eula_text);
        nextButton = (Button) v.findViewById(R.id.am_actionbar_button_next);

        // Only the MUSIC_UA theme has a country spinner; elsewhere countrySpinner stays null, and
        // onClick uses that null to skip the code prefix.
        if (AmTypes.Theme.MUSIC_UA.equals(ThemeHelper.currentTheme())) {
            countrySpinner = (PhoneCodeSpinner) v.findViewById(R.id.spinner);
            countrySpinner.setAdapter(new MusicPhoneCodeAdapter(getActivity()));
            countrySpinner.setCountryCode(R.string.am_phone_code_ua);

            /* The formatting watcher takes its format from the default locale,
             * so the locale is forced while the watcher is created. */
            Locale original = Locale.getDefault();
            Locale.setDefault( new Locale("ru", "RU"));
            phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            Locale.setDefault(original);

            phoneInput.setHint(getString(R.string.am_reg_phone_text_music_ua));
        }

        ButtonFocusHelper.attach(new ButtonFocusHelper(nextButton), v);
    }

    @Override
    protected final int getTitleResId() {
        return R.string.reg_phonish_header;
    }

    @Override
	protected final void setupViews() {
		super.setupViews();
		nextButton.setOnClickListener(this);
		
		ButtonStateController.bind(phoneInput, nextButton);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		prefs = AuthHelper.getRegistrationPreferences();
		// Stored first so that PhoneConfirmFragment's startRegistration, which compares the stored
		// type with "phonish", later picks the phonish task.
		RegistrationManager.setRegistrationType(prefs, "phonish");

		tasks = findTaskFragment(PhonishTasks.class, TAG);
		
		// When a restart is requested, the tasks are cancelled and the session cleared before the
		// session check below, so a new session task starts in this same call.
		if (restartRequested) {
		    restartPhoneCheck();
		}
		
		String clientLang = getResources().getString( R.string.reg_http_lang );
		RegistrationManager.setLanguage(prefs, clientLang);

	    String selectedAccount = getRegActivity().config.config.mSelectedAccount;

        if (!AmTypes.Theme.MUSIC_UA.equals(ThemeHelper.currentTheme())) {
            // Without a selected account, the default phone from RegistrationManager fills the
            // field; under MUSIC_UA the field is left as it is.
            String phone = (selectedAccount == null) ?
                    RegistrationManager.getDefaultPhone(getActivity()) :
                    selectedAccount;
            phoneInput.setText(phone);
        }

        setupEula(eulaText);

		// A holder that already has a session skips this, so a recreated fragment does not open a
		// second session.
		if(tasks.sessionTask == null) {
		    tasks.sessionTask = new SessionTask(tasks, tasks.getAppContext());
            tasks.sessionTask.execute();
		}

        // The root view may be absent from the window, in which case no layout listener is added.
        View mainView = getActivity().getWindow().getDecorView().findViewById(R.id.am_reg_root_view);
        if (mainView != null) {
            mainView.getViewTreeObserver().addOnGlobalLayoutListener( new LayoutListener(this, mainView));
        }
    }

	@Override
	public void onDetach() {
		super.onDetach();
		releaseTaskFragment(tasks);
	}

	@Override
	public final void onLayoutChanged(View view) {
	}

	@Override
    public final void onPhoneResult(BaseResponse response) {
	    // A null response means there is nothing to show and is ignored.
	    if (response != null) handleError(response);
	}
	
	@Override
	public void onClick(View v) {
		if (v == nextButton) {
	        String phone = phoneInput.getText().toString();

            if (countrySpinner != null) {
                // prepend the selected country code
                phone = countrySpinner.codePrefix
                        + countrySpinner.getAdapter().getItem(countrySpinner.getSelectedItemPosition())
                        + phone;
            }

	        RegistrationManager.setPhone(prefs, phone);

            // Status 0 clears the earlier result while the new check runs.
            FieldStatusTracker.setStatus("phone", 0);

            tasks.startPhoneSubmit();
        }
	}

	@Override
    public final void onPhoneValidationResponse(PhoneValidationResponse response) {
		hideProgress();
		
		if (response.getStatus() == ErrorType.OK) {

		    // An OK status can still carry field errors; only the first one is localized and
		    // shown, under the error's own field name with status 2.
		    if (response.hasErrors()) {
                FieldError error = response.errors.get(0);
                new ErrorLocalizer(getResources()).localize(error);

                new StringBuilder("Phone validation fail. Data: ").append(response);

                FieldStatusTracker.setStatus("phone", 2, error.field, error.getMessage());
			} else {
	            // The server's number replaces the typed one and is stored; the field shows it
	            // unless MUSIC_UA is the theme, where the field keeps what was typed.
	            String phone = response.phoneNumber;

	            if( ! AmTypes.Theme.MUSIC_UA.equals(ThemeHelper.currentTheme())) {
	                phoneInput.setText(phone);
	            }

	    		RegistrationManager.setPhone(prefs, phone);
				
				FieldStatusTracker.setStatus("phone", 1);
				
				RegistrationManager.setRegistrationType(prefs, "phonish");

				// The step moves on only when allValid holds for every stored field, so any other
				// invalid field keeps the user here.
				if(FieldStatusTracker.allValid(prefs)) {
					showFragment(new PhoneConfirmFragment());
				}
			}
		} else {
		    handleFieldError(response, "phone");
		}
	}

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public final void restartPhoneCheck() {
        // Clearing the session makes onActivityCreated's null check start a new session task.
        tasks.cancelTasks();
        tasks.sessionTask = null;
    }
}
