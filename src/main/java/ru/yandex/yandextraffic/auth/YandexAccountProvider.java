/*
 * Subclasses AccountProvider without adding or overriding anything.
 */
package ru.yandex.yandextraffic.auth;

import com.yandex.auth.sync.AccountProvider;

public class YandexAccountProvider extends AccountProvider {
}
