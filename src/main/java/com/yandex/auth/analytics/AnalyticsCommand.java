package com.yandex.auth.analytics;

import com.yandex.auth.sync.command.Command;

/**
 * Start-up: fetches the host's identifiers for the library's requests and reports the start.
 */
public final class AnalyticsCommand extends Command {
    public AnalyticsCommand() {
        super(null);
    }

    @Override
    public void execute() {
        boolean identified = AnalyticsInfo.getInstance().requestIdentifiers();
        AnalyticsReporter.reportEvent(identified ? "startup" : "startup_without_identifiers");
    }
}
