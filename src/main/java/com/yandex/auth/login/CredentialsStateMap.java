/*
 * Lookup table from a CredentialsState step, minus one, to the case number used in updateState's
 * switch. Each entry is written in its own try block, so a step constant missing at run time
 * leaves its entry 0, which falls to the default branch.
 */
package com.yandex.auth.login;

final class CredentialsStateMap {

    static final int[] stateOrdinals = new int[CredentialsState.Step.values().length];
    static {
        try {
            int pending = CredentialsState.Step.PENDING;
            stateOrdinals[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            int resolved = CredentialsState.Step.RESOLVED;
            stateOrdinals[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            int submitted = CredentialsState.Step.SUBMITTED;
            stateOrdinals[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            int error = CredentialsState.Step.ERROR;
            stateOrdinals[3] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}
