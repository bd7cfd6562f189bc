/*
 * Defines the account operations returned by YandexAccountManager.from and built by
 * AccountManagerFactory. They cover fetching and invalidating auth tokens, signing in by
 * credentials, cookie or code, adding, removing and listing accounts, choosing a current account
 * and watching for account changes. Platform-style calls return AccountManagerFuture and take
 * AccountManagerCallback, while the rest return a plain Future and take
 * YandexAccountManagerCallback.
 */
package com.yandex.auth;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.yandex.auth.async.YandexAccountManagerCallback;
import com.yandex.auth.exceptions.AccountNotFoundException;
import com.yandex.auth.exceptions.EmptyXTokenException;
import com.yandex.auth.exceptions.IllegalStatusException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;

public interface YandexAccountManagerContract {
  /**
   * Callers must catch EmptyXTokenException, the one checked exception this method declares.
   */
  void updateAccountUserInfo(String accountName, YandexAccountUpdateCallback callback,
      AmConfig config, Activity activity) throws EmptyXTokenException;

  AccountManagerFuture<Bundle> getAuthToken(Account account, AccountManagerCallback<Bundle>
      callback, AmConfig config);

  AccountManagerFuture<Bundle> getAuthToken(Account account, AccountManagerCallback<Bundle>
      callback, AmConfig config, Handler handler);

  /**
   * Synchronous counterpart of getAuthToken that returns the token string itself and declares
   * OperationCanceledException and IOException.
   */
  String blockingGetAuthToken(Account account, AmConfig config)
      throws OperationCanceledException, IOException;

  /**
   * Declares AccountNotFoundException and IllegalStatusException, so the caller must handle both
   * when asking for the URL.
   */
  String getAuthUrl(AmConfig config, String host, String paramName,
      Activity activity) throws AccountNotFoundException, IllegalStatusException;

  void invalidateAuthToken(String token);

  /**
   * There are two overloads, one for the framework Fragment and one for the support-library
   * Fragment, each taking a request code and a config.
   */
  void addAccountFromFragment(Fragment fragment, int requestCode, AmConfig config);

  void addAccountFromFragment(android.support.v4.app.Fragment fragment, int requestCode,
      AmConfig config);

  void addAccountFromActivity(Activity activity, int requestCode, AmConfig config);

  AccountManagerFuture<Boolean> removeAccount(Account account, AccountManagerCallback<Boolean>
      callback, Handler handler);

  @Deprecated
  void addAccountExplicitly(String name, String password, String accountType,
      AmConfig amConfig);

  Future<Bundle> authorizeByCookie(String host, String path,
      AmConfig config, YandexAccountManagerCallback<Bundle> callback);

  Future<Bundle> getAuthTokenByCredentials(Credentials credentials,
      YandexAccountManagerCallback<Bundle> callback, AmConfig config);

  Future<Bundle> getAuthTokenByCredentials(Credentials credentials,
      YandexAccountManagerCallback<Bundle> callback, AmConfig config, Handler handler);

  Future<Bundle> getAuthTokenByAmCode(String amCode,
      YandexAccountManagerCallback<Bundle> callback, AmConfig config);

  Future<Bundle> subscribeToService(Account account, int amServiceId,
      AmConfig config, YandexAccountManagerCallback<Bundle> callback);

  Future<Bundle> getPaymentToken(Credentials credentials,
      YandexAccountManagerCallback<Bundle> callback, AmConfig config);

  Future<Bundle> getPaymentToken(Credentials credentials,
      YandexAccountManagerCallback<Bundle> callback, AmConfig config, Handler handler);

  Intent getSocialBindIntent(String socialRetPath, String providerCode,
      AmConfig config);

  /**
   * The current account can be set by name or by YandexAccount, and both forms report the outcome
   * as a boolean.
   */
  boolean setCurrentAccount(String accountName);

  boolean setCurrentAccount(YandexAccount account);

  YandexAccount getCurrentAccount();

  YandexAccount getAccount(String accountName);

  List<YandexAccount> getAccounts();

  List<YandexAccount> getAccounts(AccountsPredicate predicate);

  /**
   * This deprecated config-based form returns platform Account objects, while the predicate
   * overloads return YandexAccount lists.
   */
  @Deprecated
  Account[] getAccounts(AmConfig amConfig);

  boolean hasAccounts(AccountsPredicate predicate);

  @Deprecated
  boolean hasAccounts(AmConfig config);

  boolean hasAccount(String accountName);

  void addAccount(YandexAccount account);

  void removeOnYandexAccountsUpdateListener(OnYandexAccountsUpdateListener listener);

  void addOnYandexAccountsUpdateListener(OnYandexAccountsUpdateListener listener);
}
