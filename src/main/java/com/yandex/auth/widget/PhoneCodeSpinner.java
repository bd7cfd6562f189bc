package com.yandex.auth.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner of the operator codes of one country; codePrefix is the country code put in front of
 * the chosen item.
 */
public class PhoneCodeSpinner extends Spinner {
    public String codePrefix = "";

    public PhoneCodeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setCountryCode(int countryCodeRes) {
        codePrefix = getContext().getString(countryCodeRes);
    }
}
