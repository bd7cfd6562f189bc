package com.yandex.auth.accountops;

import android.net.UrlQuerySanitizer;

import com.yandex.auth.util.AndroidUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * A specialization of {@link UrlQuerySanitizer} that accepts unregistered
 * parameters and decodes the entire URL before parsing it.
 */
public class LenientUrlQuerySanitizer extends UrlQuerySanitizer {
    @SuppressWarnings("unused")
    private static final String TAG = AndroidUtils.buildLogTag(LenientUrlQuerySanitizer.class);

    public LenientUrlQuerySanitizer() {
        setUnregisteredParameterValueSanitizer(getAllButWhitespaceLegal());

        // accept parameters that were not registered
        setAllowUnregisteredParamaters(true);
    }

    @Override
    public void parseUrl(final String urlStr) {
        String cleanUrl;
        try {
            cleanUrl = URLDecoder.decode(urlStr, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // This shouldn't happen with UTF-8
            cleanUrl = urlStr;
        }

        super.parseUrl(cleanUrl);
    }

}
