/*
 * Static accessors for the registration form, its track id, a retail token and an account awaiting
 * hand-back, kept under fixed keys in the SharedPreferences passed in. Every write here commits
 * synchronously, so the value is stored before the call returns. String getters return null for
 * keys never written.
 */
package com.yandex.auth.reg;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;


/**
 * Reads and writes the registration form in the "registration_data" preferences.
 */
public final class RegistrationManager {
    private static final String TRACK_ID = "registration.form.track_id";
    private static final String PHONE = "registration.form.phone";
    private static final String LANGUAGE = "registration.form.language";
    private static final String CAPTCHA_KEY = "registration.form.captcha.key";
    private static final String CAPTCHA_ANSWER = "registration.form.captcha.response";
    private static final String RECOVERY_TYPE = "registration.form.recovery.type";
    private static final String CONFIRMATION_CODE = "registration.form.phone.code";
    private static final String TYPE = "registration.type";
    private static final String RETAIL_TOKEN = "registration.retail_token";
    private static final String ACCOUNT_NAME = "registration.account.name";
    private static final String ACCOUNT_TYPE = "registration.account.type";

    private RegistrationManager() {
    }

    private static void put(SharedPreferences prefs, String key, String value) {
        // commit rather than apply, so a read right after sees the value; a null value removes the
        // key.
        prefs.edit().putString(key, value).commit();
    }

    /**
     * A list is stored as "key.count" and "key.0" ... "key.(count-1)".
     */
    public static void removeList(SharedPreferences prefs, String key) {
        // Example: key "k" with "k.count" = 2 removes "k.0", "k.1" and then "k.count"; with no
        // count stored only the count key is removed.
        int count = prefs.getInt(key + ".count", 0);
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < count; i++) {
            editor.remove(key + "." + i);
        }
        // All removals go through one editor, so they commit together.
        editor.remove(key + ".count").commit();
    }

    public static void storeRetailToken(SharedPreferences prefs, String token) {
        put(prefs, RETAIL_TOKEN, token);
    }

    public static void clearRetailToken(SharedPreferences prefs) {
        prefs.edit().remove(RETAIL_TOKEN).commit();
    }

    public static String getRetailToken(SharedPreferences prefs) {
        // Null until storeRetailToken runs, and again after clearRetailToken.
        return prefs.getString(RETAIL_TOKEN, null);
    }

    public static void setTrackId(SharedPreferences prefs, String trackId) {
        put(prefs, TRACK_ID, trackId);
    }

    public static String getTrackId(SharedPreferences prefs) {
        return prefs.getString(TRACK_ID, null);
    }

    public static void setRegistrationType(SharedPreferences prefs, String type) {
        put(prefs, TYPE, type);
    }

    public static void setLanguage(SharedPreferences prefs, String language) {
        put(prefs, LANGUAGE, language);
    }

    public static String getLanguage(SharedPreferences prefs) {
        return prefs.getString(LANGUAGE, null);
    }

    public static void setPhone(SharedPreferences prefs, String phone) {
        put(prefs, PHONE, phone);
    }

    public static String getPhone(SharedPreferences prefs) {
        return prefs.getString(PHONE, null);
    }

    public static void setConfirmationCode(SharedPreferences prefs, String code) {
        put(prefs, CONFIRMATION_CODE, code);
    }

    public static String getConfirmationCode(SharedPreferences prefs) {
        return prefs.getString(CONFIRMATION_CODE, null);
    }

    public static void setCaptchaKey(SharedPreferences prefs, String key) {
        put(prefs, CAPTCHA_KEY, key);
    }

    public static String getCaptchaKey(SharedPreferences prefs) {
        return prefs.getString(CAPTCHA_KEY, null);
    }

    public static void setCaptchaAnswer(SharedPreferences prefs, String answer) {
        put(prefs, CAPTCHA_ANSWER, answer);
    }

    public static String getCaptchaAnswer(SharedPreferences prefs) {
        return prefs.getString(CAPTCHA_ANSWER, null);
    }

    public static boolean usesSecurityQuestions(SharedPreferences prefs) {
        // True only for the exact value "question"; a missing value gives false.
        return "question".equals(prefs.getString(RECOVERY_TYPE, null));
    }

    /**
     * An account the server created whose screen was left before it was handed back; cleared once
     * it is returned. The form clearing leaves it in place.
     */
    public static String findExistingAccount(SharedPreferences prefs) {
        // Null when no account is pending.
        return prefs.getString(ACCOUNT_NAME, null);
    }

    public static void setExistingAccount(SharedPreferences prefs, String name, String systemType) {
        // Name and type go in one commit so they stay in step; NextStepFragment passes nulls to
        // clear both.
        prefs.edit().putString(ACCOUNT_NAME, name).putString(ACCOUNT_TYPE, systemType).commit();
    }

    public static String getExistingAccountType(SharedPreferences prefs) {
        return prefs.getString(ACCOUNT_TYPE, null);
    }

    /**
     * The device's own number when the app may read the phone state, else null.
     */
    public static String getDefaultPhone(Context context) {
        // Checked first so an app without the permission gets null instead of a SecurityException.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            // The telephony service may still refuse, hence the catch; getLine1Number itself can
            // return null when the SIM has no number.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }
}
