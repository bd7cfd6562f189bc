package com.yandex.auth.sync.command;

import android.content.Intent;

import java.util.Collection;

/**
 * Turns an incoming intent into the commands that handle it.
 */
public interface CommandResolver {
    Collection<Command> resolve(Intent intent);
}
