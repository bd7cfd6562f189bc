/*
 * Listens for incoming SMS and hands a numeric confirmation code to a listener. onReceive turns
 * the broadcast's PDUs into messages, the private search takes the first message from the expected
 * sender whose body holds at least four digits in a row, and the listener is held weakly, so it
 * may be gone.
 */
package com.yandex.auth.reg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.yandex.auth.util.AndroidUtils;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YandexSmsReceiver extends BroadcastReceiver {
    static {
        AndroidUtils.initLogTag(PhoneConfirmFragment.class);
    }

    public interface SmsCodeListener{
        void onCodeReceived(String code);
    }

    /**
     * A weak reference, so this receiver does not keep the listener from being collected; once it
     * is gone, SMS are ignored.
     */
    private final WeakReference<SmsCodeListener> listenerRef;

    public YandexSmsReceiver(SmsCodeListener listener) {
        this.listenerRef = new WeakReference<SmsCodeListener>(listener);
    }

    /**
     * Filter for the SMS-received broadcast that onReceive checks for.
     */
    public static IntentFilter createSmsFilter(){
        return new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        new StringBuilder("onReceive: ").append(intent);
        if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            new StringBuilder("bundle: ").append(bundle);
            SmsCodeListener listener = listenerRef.get();
            // Nothing is parsed when the intent has no extras or the listener was collected.
            if (bundle != null && listener != null) {
                String code = findYandexCode(toSmsMessages(bundle));
                if (code != null) {
                    listener.onCodeReceived(code);
                }
            }
        }
    }

    private static String findYandexCode(SmsMessage[] messages) {
        for (SmsMessage message : messages) {
            String originatingAddress = chooseOriginatingAddress(message);
            // The trimmed display address must match the sender string exactly; messages from
            // other senders are skipped.
            if ("Yandex".equals(originatingAddress)) {
                String body = message.getMessageBody();
                // Takes the first run of four or more digits; e.g. a body with 12 and then 3456
                // yields 3456, and a body without such a run moves on to the next message.
                Matcher matcher = Pattern.compile("\\d{4,}").matcher(body);
                String code = matcher.find() ? matcher.group() : null;
                if (code != null) {
                    return code;
                }
            }
        }
        return null;
    }

    /**
     * The single-argument createFromPdu is deprecated on newer platform versions, hence the
     * suppression.
     */
    @SuppressWarnings("deprecation")
    private static SmsMessage[] toSmsMessages(Bundle bundle) {
        Object[] pdus = (Object[]) bundle.get("pdus");
        SmsMessage[] messages = new SmsMessage[pdus.length];
        for (int i = 0; i < pdus.length; i++) {
            messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
        }
        return messages;
    }

    private static String chooseOriginatingAddress(SmsMessage message) {
        return trim(message.getDisplayOriginatingAddress());
    }

    private static String trim(String text) {
        if (text != null) {
            return text.trim();
        } else {
            return null;
        }
    }
}
