/*
 * Receives the result of an activity started through CallbackActivity.startActivityForCallback.
 */
package ru.yandex.account.ui;

import android.content.Intent;

import ru.yandex.account.ui.host.CallbackActivity;

public interface ActivityResultCallback {
    void onActivityResult(CallbackActivity activity, int resultCode, Intent data);
}
