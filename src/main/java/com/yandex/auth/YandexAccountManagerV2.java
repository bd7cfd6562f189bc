/*
 * Passes the config to AccountManagerFactory.createContract and returns the second-version
 * contract it builds.
 */
package com.yandex.auth;

import android.content.Context;

import com.yandex.auth.accountops.AccountManagerFactory;

public class YandexAccountManagerV2 {
  public static YandexAccountManagerContractV2 from(Context context, AmConfig config) {
    return AccountManagerFactory.createContract(config);
  }
}
