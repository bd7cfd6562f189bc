/*
 * Adds a package-private retry counter that starts at 0 and is set by the creator before execute.
 */
package com.yandex.auth.sync.command;

public abstract class RetryCommand extends Command {
    int retryCount = 0;

    public RetryCommand(String name) {
        super(name);
    }
}
