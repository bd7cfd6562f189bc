/*
 * Removes the stored retail token from the registration preferences, using no input besides the
 * command name.
 */
package com.yandex.auth.sync.command;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.reg.RegistrationManager;

public final class ClearRetailCommand extends Command {
    public ClearRetailCommand(String name) {
        super(name);
    }

    @Override
    public final void execute() {
        RegistrationManager.clearRetailToken(AuthHelper.getRegistrationPreferences());
    }
}
