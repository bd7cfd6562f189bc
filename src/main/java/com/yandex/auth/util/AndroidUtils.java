/*
 * Stateless static helpers: log tags, SDK checks, a parcel round trip for result receivers, copies
 * of collections and dates, certificate and image decoding, string and cursor utilities, and a
 * connectivity check. Several of them turn null or malformed input into null or an empty value
 * instead of throwing.
 */
package com.yandex.auth.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Small platform helpers of the library.
 */
public final class AndroidUtils {
    private AndroidUtils() {}

    public static String buildLogTag(Class<?> clazz) {
        // For a class named LoginFragment, the tag is a fixed library prefix followed by
        // ".[LoginFragment]". All the alias methods below return exactly this tag.
        return "[YandexAccountManager].[" + clazz.getSimpleName() + "]";
    }

    public static String makeLogTag(Class<?> clazz) {
        return buildLogTag(clazz);
    }

    public static String logTag(Class<?> clazz) {
        return buildLogTag(clazz);
    }

    public static String tagFor(Class<?> clazz) {
        return buildLogTag(clazz);
    }

    public static String initLogTag(Class<?> clazz) {
        return buildLogTag(clazz);
    }

    public static String initLog(Class<?> clazz) {
        return buildLogTag(clazz);
    }

    public static String init(Class<?> clazz) {
        return buildLogTag(clazz);
    }

    public static String registerClass(Class<?> clazz) {
        return buildLogTag(clazz);
    }

    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    /**
     * A plain ResultReceiver that forwards to the given one, so another process can unparcel it
     * without knowing the given receiver's class.
     */
    public static ResultReceiver wrapReceiver(ResultReceiver receiver) {
        Parcel parcel = Parcel.obtain();
        try {
            // Reading must start at position 0, where the write began; without resetting the
            // position, the CREATOR would read past the written data.
            receiver.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return ResultReceiver.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycled in finally so the pooled parcel is returned even when the write or the read
            // throws.
            parcel.recycle();
        }
    }

    public static <T> List<T> toList(Collection<T> items) {
        // Always returns a new ArrayList, empty for null, so adding to or removing from the result
        // never changes the input collection.
        return items != null ? new ArrayList<T>(items) : new ArrayList<T>();
    }

    /**
     * A copy of the date (null stays null), so the stored value cannot be changed through it.
     */
    public static Date toDate(Date date) {
        return date != null ? new Date(date.getTime()) : null;
    }

    public static Date parseDate(Date date) {
        // Unlike toDate, a null here becomes the epoch date (time 0) instead of null.
        return date != null ? new Date(date.getTime()) : new Date(0);
    }

    /**
     * The certificates of an encoded chain (DER or PEM, one after the other), null when there is
     * none or it does not parse.
     */
    public static X509Certificate[] parseCertificates(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            // generateCertificates reads every certificate in the stream, so a chain of three
            // gives an array of three.
            Collection<? extends Certificate> certificates = CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(data));
            if (certificates.isEmpty()) {
                return null;
            }
            return certificates.toArray(new X509Certificate[certificates.size()]);
        } catch (Exception e) {
            return null;
        }
    }

    public static String stackTraceOf(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static boolean isBlank(String value) {
        // Blank means null or only whitespace: " " is blank, " a " is not.
        return value == null || value.trim().length() == 0;
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A base64-encoded image, null when there is none or it does not decode.
     */
    public static Bitmap decodeImage(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return null;
        }
        try {
            // Base64.decode throws IllegalArgumentException on bad input, which is caught below;
            // BitmapFactory instead returns null for bytes that are not an image.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (RuntimeException ignored) {
            }
        }
    }

    public static String bytesToString(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            // UTF-8 is a charset every Java platform must support, so the fallback to the default
            // charset is not expected to run.
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
