/*
 * Turns an error status string into an int code for AccountManager results. Known statuses fall
 * into network, captcha, authentication, request or argument groups, and null or unknown text
 * becomes ERROR_CODE_REMOTE_EXCEPTION. localize cuts a multi-line report down to its first line.
 */
package com.yandex.auth.util;

import android.accounts.AccountManager;

/**
 * Maps the library's error statuses to AccountManager error codes (301/302: a captcha is
 * required/wrong, so the login screen asks for it).
 */
public final class AuthCodes {
    public static final int CAPTCHA_REQUIRED = 301;
    public static final int CAPTCHA_WRONG = 302;

    private AuthCodes() {}

    public static int toErrorCode(String error) {
        // Checked first because a switch on a null string throws NullPointerException.
        if (error == null) {
            return AccountManager.ERROR_CODE_REMOTE_EXCEPTION;
        }
        // A switch on a string uses equals, so matching is exact and case-sensitive; for example,
        // "Network" falls to the default.
        switch (error) {
            case "network":
            case "ssl_pinning":
                return AccountManager.ERROR_CODE_NETWORK_ERROR;
            case "captcha required":
                return CAPTCHA_REQUIRED;
            case "wrong captcha":
                return CAPTCHA_WRONG;
            case "invalid credentials":
            case "expired token":
                return AccountManager.ERROR_CODE_BAD_AUTHENTICATION;
            case "invalid request":
            case "unsupported grant type":
            case "invalid scope":
                return AccountManager.ERROR_CODE_BAD_REQUEST;
            case "client not found":
            case "wrong client secret":
            case "blocked client":
            case "unauthorized client":
                return AccountManager.ERROR_CODE_BAD_ARGUMENTS;
            default:
                return AccountManager.ERROR_CODE_REMOTE_EXCEPTION;
        }
    }

    /**
     * The message to show for an error report: its first line.
     */
    public static String localize(String report) {
        if (report == null) {
            return null;
        }
        // For "wrong captcha\ndetails" this gives "wrong captcha"; a report with no newline is
        // returned whole, trimmed.
        int end = report.indexOf('\n');
        return (end >= 0 ? report.substring(0, end) : report).trim();
    }
}
