package com.yandex.auth;

import java.util.HashSet;
import java.util.Set;

/**
 * Account-type flags: 2 login, 4 pdd, 8 social, 16 phonish, 32 external mail. A mode is a mask of
 * them (62 = all).
 */
public final class AccountType {
    public static final Set<Integer> VALID_MODES = new HashSet<Integer>();

    static {
        // the login type may be combined with any other; phonish also stands alone
        for (int mode = 2; mode <= 0x3e; mode += 2) {
            if (hasFlag(mode, 2)) {
                VALID_MODES.add(mode);
            }
        }
        VALID_MODES.add(16);
    }

    private AccountType() {}

    public static boolean hasFlag(int mode, int flag) {
        return (mode & flag) == flag;
    }

    public static boolean matches(int type, int mode) {
        return (type & mode) != 0;
    }
}
