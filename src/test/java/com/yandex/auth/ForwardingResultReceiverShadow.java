package com.yandex.auth;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;

/**
 * Robolectric's ResultReceiver shadow calls onReceiveResult of the receiver itself, so a receiver
 * made from a parcel (AndroidUtils.wrapReceiver, as it arrives in another process) never reaches
 * the original. This shadow forwards such a copy to the original's binder, as the platform does.
 */
@Implements(ResultReceiver.class)
public class ForwardingResultReceiverShadow {
    @RealObject
    private ResultReceiver real;

    @Implementation
    protected void send(int resultCode, Bundle resultData) throws Exception {
        Field local = ResultReceiver.class.getDeclaredField("mLocal");
        Field receiver = ResultReceiver.class.getDeclaredField("mReceiver");
        local.setAccessible(true);
        receiver.setAccessible(true);
        Object remote = receiver.get(real);
        if (!local.getBoolean(real) && remote != null) {
            remote.getClass().getMethod("send", int.class, Bundle.class).invoke(remote, resultCode, resultData);
            return;
        }
        java.lang.reflect.Method onReceive = ResultReceiver.class.getDeclaredMethod("onReceiveResult", int.class, Bundle.class);
        onReceive.setAccessible(true);
        onReceive.invoke(real, resultCode, resultData);
    }
}
