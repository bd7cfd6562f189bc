package com.yandex.auth.reg;

import com.yandex.auth.AmConfig;

/**
 * Keeps the config the registration screens are started with.
 */
public final class RegistrationController {
    public final AmConfig config;

    public RegistrationController(AmConfig config) {
        this.config = config;
    }
}
