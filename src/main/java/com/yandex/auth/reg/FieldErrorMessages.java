/*
 * Static table from (field, error code) pairs to string resource ids for registration form errors,
 * shared by every FieldErrorMessages instance. A value of 0 tells ErrorLocalizer to clear the
 * error's title and message instead of showing text.
 */
package com.yandex.auth.reg;

import android.support.v4.util.ArrayMap;

import com.yandex.auth.R;

import java.util.Map;

public final class FieldErrorMessages extends LocalizedErrorMap<FieldErrorKey> {

    /**
     * Filled once in the static block and not changed by this class afterwards; each instance
     * wraps this same map.
     */
    private static final Map<FieldErrorKey, Integer> fieldErrorMessages = new ArrayMap<FieldErrorKey, Integer>();
    static {
        // Empty-field errors map to 0, so ErrorLocalizer clears title and message and shows no
        // text for them.
        fieldErrorMessages.put(new FieldErrorKey("firstname", "empty"), 0);
        fieldErrorMessages.put(new FieldErrorKey("lastname", "empty"), 0);
        fieldErrorMessages.put(new FieldErrorKey("login", "empty"), 0);
        // Each login rule failure gets its own message; e.g. the key (login, toolong) yields
        // reg_error_login_too_long.
        fieldErrorMessages.put(new FieldErrorKey("login", "notavailable"), R.string.reg_error_login_occupied);
        fieldErrorMessages.put(new FieldErrorKey("login", "startswithdigit"), R.string.reg_error_login_starts_with_digit);
        fieldErrorMessages.put(new FieldErrorKey("login", "toolong"), R.string.reg_error_login_too_long);
        fieldErrorMessages.put(new FieldErrorKey("login", "startswithdot"), R.string.reg_error_login_starts_with_dot);
        fieldErrorMessages.put(new FieldErrorKey("login", "startswithhyphen"), R.string.reg_error_login_starts_with_hyphen);
        fieldErrorMessages.put(new FieldErrorKey("login", "endswithhyphen"), R.string.reg_error_login_ends_with_hyphen);
        fieldErrorMessages.put(new FieldErrorKey("login", "doubleddot"), R.string.reg_error_login_doubled_dot);
        fieldErrorMessages.put(new FieldErrorKey("login", "doubledhyphen"), R.string.reg_error_login_doubled_hyphen);
        fieldErrorMessages.put(new FieldErrorKey("login", "prohibitedsymbols"), R.string.reg_error_login_prohibited_symbols);
        fieldErrorMessages.put(new FieldErrorKey("login", "dothyphen"), R.string.reg_error_login_dot_hyphen);
        fieldErrorMessages.put(new FieldErrorKey("login", "hyphendot"), R.string.reg_error_login_hyphen_dot);
        fieldErrorMessages.put(new FieldErrorKey("login", "endswithdot"), R.string.reg_error_login_ends_with_dot);
        // Password errors follow the login pattern: empty maps to 0, and each rule violation maps
        // to its own string.
        fieldErrorMessages.put(new FieldErrorKey("password", "empty"), 0);
        fieldErrorMessages.put(new FieldErrorKey("password", "weak"), R.string.reg_error_password_weak);
        fieldErrorMessages.put(new FieldErrorKey("password", "tooshort"), R.string.reg_error_password_too_short);
        fieldErrorMessages.put(new FieldErrorKey("password", "prohibitedsymbols"), R.string.reg_error_password_prohibited_symbols);
        fieldErrorMessages.put(new FieldErrorKey("password", "toolong"), R.string.reg_error_password_too_long);
        fieldErrorMessages.put(new FieldErrorKey("password", "likelogin"), R.string.reg_error_password_like_login);
        // Out-of-range hint question ids get their own strings, while the question and answer
        // texts only report empty or too long.
        fieldErrorMessages.put(new FieldErrorKey("hint_question_id", "toohigh"), R.string.reg_error_hint_question_id_too_hign);
        fieldErrorMessages.put(new FieldErrorKey("hint_question_id", "toolow"), R.string.reg_error_hint_question_id_too_low);
        fieldErrorMessages.put(new FieldErrorKey("hint_question", "empty"), 0);
        fieldErrorMessages.put(new FieldErrorKey("hint_question", "toolong"), R.string.reg_error_hint_question_too_long);
        fieldErrorMessages.put(new FieldErrorKey("hint_answer", "empty"), 0);
        fieldErrorMessages.put(new FieldErrorKey("hint_answer", "toolong"), R.string.reg_error_hint_question_answer_too_long);
        // Empty phone number and empty code both map to 0; only a bad phone number gets text.
        fieldErrorMessages.put(new FieldErrorKey("phone_number", "empty"), 0);
        fieldErrorMessages.put(new FieldErrorKey("phone_number", "badphonenumber"), R.string.reg_error_phone_bad_number);
        fieldErrorMessages.put(new FieldErrorKey("code", "empty"), 0);
        // These keys use the literal four-letter string null as the field, so they match only
        // errors whose field equals that string, not a Java null field.
        fieldErrorMessages.put(new FieldErrorKey("null", "smssendlimitexceeded"), R.string.reg_error_sms_send_limit_exceeded);
        fieldErrorMessages.put(new FieldErrorKey("null", "smssendtooearly"), R.string.reg_error_sms_send_too_early);
        fieldErrorMessages.put(new FieldErrorKey("null", "phonealreadyconfirmed"), R.string.reg_error_phone_already_confirmed);
        fieldErrorMessages.put(new FieldErrorKey("null", "bindlimitexceeded"), R.string.reg_error_phone_bind_limit_exceeded);
    }

    public FieldErrorMessages() {
        // Hands the shared static map to the base class, which stores the reference without
        // copying it.
        super(fieldErrorMessages);
    }
}
