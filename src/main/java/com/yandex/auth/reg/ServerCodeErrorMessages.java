/*
 * Static table from server error codes to string resource ids, used for type 2 errors in
 * ErrorLocalizer. Besides real resources it holds 0, which clears the error's text, and -1, which
 * also suppresses the error.
 */
package com.yandex.auth.reg;

import android.support.v4.util.ArrayMap;

import com.yandex.auth.R;

import java.util.Map;

public final class ServerCodeErrorMessages extends LocalizedErrorMap<String> {

    private static final Map<String, Integer> serverCodeErrorMessages = new ArrayMap<String, Integer>();
    static {
        // An empty phone_number is suppressed entirely, while an empty number or code only has its
        // text cleared.
        serverCodeErrorMessages.put("phone_number.empty", -1);
        serverCodeErrorMessages.put("phone_number.invalid", R.string.reg_error_phone_bad_number);
        serverCodeErrorMessages.put("number.empty", 0);
        serverCodeErrorMessages.put("number.invalid", R.string.reg_error_phone_bad_number);
        serverCodeErrorMessages.put("code.empty", 0);
        serverCodeErrorMessages.put("code.invalid", R.string.reg_phone_confirmation_invalid_code);
        serverCodeErrorMessages.put("sms_limit.exceeded", R.string.reg_error_sms_send_limit_exceeded);
        serverCodeErrorMessages.put("phone.confirmed", R.string.reg_error_phone_already_confirmed);
        serverCodeErrorMessages.put("confirmations_limit.exceeded", R.string.reg_error_code_attempts_exceeded);
        // These codes reuse the generic unknown-error string rather than a dedicated message.
        serverCodeErrorMessages.put("track.invalid_state", LocalizedErrorMap.unknownErrorRes);
        serverCodeErrorMessages.put("sms.not_sent", LocalizedErrorMap.unknownErrorRes);
        serverCodeErrorMessages.put("phone.blocked", LocalizedErrorMap.unknownErrorRes);
    }

    public ServerCodeErrorMessages() {
        super(serverCodeErrorMessages);
    }
}
