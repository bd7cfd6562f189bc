/*
 * Maps a SocialLoginState state minus one to a switch case: index 3 (ERROR) gives 1, index 1 gives
 * 2 and index 2 gives 3. Index 0, and any entry whose constant is missing, stays 0 and takes the
 * default branch.
 */
package com.yandex.auth.login;

final class SocialStateMap {

    static final int[] stateOrdinals = new int[SocialLoginState.AuthState.values().length];
    static {
        try {
            int error = SocialLoginState.AuthState.ERROR;
            stateOrdinals[3] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            int started = SocialLoginState.AuthState.STARTED;
            stateOrdinals[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            int finished = SocialLoginState.AuthState.FINISHED;
            stateOrdinals[2] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
