/*
 * Stand-in for the startup-identifier service client: receives the identifiers as a bundle.
 */
package com.yandex.android.startup.identifier;

import android.os.Bundle;

public interface StartupClientIdentifierListener {
    void onIdentifiersReceived(Bundle bundle);
}
