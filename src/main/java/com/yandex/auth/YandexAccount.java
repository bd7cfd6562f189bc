/*
 * Extends the platform Account with a token, the server's account type and an affinity, and bases
 * identity on the normalized name alone. The system account type given to Account is derived from
 * the server type, while getAccountType returns the server value unchanged. newInstance builds the
 * concrete AccountRecord subclass.
 */
package com.yandex.auth;

import android.accounts.Account;
import android.text.TextUtils;

import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.accountops.AccountRecord;
import com.yandex.auth.util.AccountUtils;

public abstract class YandexAccount extends Account {

  private final String mNormalizedName;
  public String mXtoken;
  public String mAccountType;
  public AmTypes.Affinity mAffinity;

  private YandexAccount() {
    this(null, null, null, null);
  }

  public YandexAccount(String name, String xToken, String accountType, AmTypes.Affinity affinity) {
    super(name, getSystemAccountType(accountType));

    // The name is normalized once here; equals and hashCode compare only this value, so token,
    // type and affinity never affect equality.
    this.mNormalizedName = AccountUtils.normalizeName(name);
    this.mXtoken = xToken;
    this.mAccountType = accountType;
    this.mAffinity = affinity;
  }

  public static YandexAccount newInstance(String name, String xToken, String accountType,
      String uid, AmTypes.Affinity affinity) {
    return new AccountRecord(name, xToken, accountType, uid, affinity);
  }

  @Override
  public boolean equals(Object o) {
    boolean result = false;

    if (o != null) {
      if (this == o) {
        result = true;
      } else if (o instanceof YandexAccount) {
        YandexAccount account = (YandexAccount)o;
        result = mNormalizedName.equals(account.mNormalizedName);
      }
    }

    return result;
  }

  @Override
  public int hashCode() {
    return mNormalizedName.hashCode();
  }

  public boolean hasValidPassword() {
      // A null token and an empty token both count as having no password.
      return !TextUtils.isEmpty(mXtoken);
  }

  public String getNormalizedName() {
    return mNormalizedName;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append(name).append("(").append(mAccountType).append("), extra = ");
    // The extra part comes from the subclass's getExtraData.
    sb.append(getExtraData().toString());

    return sb.toString();
  }

  public abstract String getUid();

  public String getPassword() {
    return mXtoken;
  }

  public abstract ExtraData getExtraData();

  public abstract String getDisplayName();

  public abstract String getAvatarUrl();

  public abstract boolean isStaff();

  public abstract boolean isBetaTester();

  private static String getSystemAccountType(String accountTypeFromServer) {
    // "managed_v1" maps to the old system type; any other value, null included, maps to the
    // current one.
    return "managed_v1".equals(accountTypeFromServer) ?
        Authenticator.getOldAccountTypeInSystem() :
        Authenticator.getCurrentAccountTypeInSystem();
  }

  public String getAccountType() {
    return mAccountType;
  }

  public AmTypes.Affinity getAffinity() {
    return mAffinity;
  }
}
