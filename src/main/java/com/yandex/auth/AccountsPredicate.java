/*
 * Criteria an account list is filtered by: type mask, affinity, uid need and name.
 */
package com.yandex.auth;

public interface AccountsPredicate {
    int getAccountType();

    AmTypes.Affinity getAffinity();

    boolean isUidRequired();

    String getAccountName();
}
