/*
 * Receives updated account lists, filtered by the predicate it supplies.
 */
package com.yandex.auth;

import java.util.List;

public interface OnYandexAccountsUpdateListener {
    void onYandexAccountsUpdated(List<YandexAccount> accounts);

    AccountsPredicate getAccountsPredicate();
}
