/*
 * Base for a provider entry: deactivate clears the active flag first, then runs the onDeactivate
 * hook that subclasses override.
 */
package com.yandex.auth.external;

public class ExternalAuthTask {

    public boolean active = true;

    public final ExternalServiceInfo info;

    public ExternalAuthTask(ExternalServiceInfo info) {
        this.info = info;
    }

    public void onDeactivate() {}

    public final void deactivate() {
        active = false;
        onDeactivate();
    }
}
