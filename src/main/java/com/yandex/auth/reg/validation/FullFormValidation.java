/*
 * Checks the full registration form. First and last name, login and both password fields must all
 * be filled. Then a registration setting read from the preferences decides whether the
 * security-question pair or the phone must also be filled.
 */
package com.yandex.auth.reg.validation;

import android.content.SharedPreferences;

import com.yandex.auth.reg.RegistrationManager;

import java.util.Arrays;
import java.util.List;

public final class FullFormValidation extends Validation {
    public FullFormValidation(StateListener listener) {
        super(listener);
    }

    private static final String[] fields = { "firstName", "lastName",
            "login", "password", "passwordRetype",
            "questionId", "questionAnswer",
            "questionCustom", "phone" };

    @Override
    public List<String> getFields() {
        return Arrays.asList(fields);
    }

    @Override
    public boolean isValid(SharedPreferences prefs) {
        boolean lastNameFilled = isFilled("lastName");
        boolean firstNameFilled = isFilled("firstName");
        boolean loginFilled = isFilled("login");
        boolean passwordFilled = isFilled("password");
        boolean passwordRetypeFilled = isFilled("passwordRetype");
        boolean questionIdFilled = isFilled("questionId");
        boolean questionAnswerFilled = isFilled("questionAnswer");
        boolean phoneFilled = isFilled("phone");

        boolean valid = lastNameFilled && firstNameFilled && loginFilled && passwordFilled && passwordRetypeFilled;
        if (valid) {
            // With security questions in use the phone is ignored, and otherwise the question
            // fields are. For example, all five base fields filled plus phone, with no answer, is
            // valid only in phone mode.
            if (RegistrationManager.usesSecurityQuestions(prefs)) {
                valid = questionIdFilled && questionAnswerFilled;
            } else {
                valid = phoneFilled;
            }
        }

        return valid;
    }
}
