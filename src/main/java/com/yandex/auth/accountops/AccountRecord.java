package com.yandex.auth.accountops;

import com.yandex.auth.AmTypes;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.ExtraData;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.data.ExtraDataBase;
import com.yandex.auth.reg.data.AccountResult;

/**
 * The library's account: name, x-token (password), server account type, affinity; the uid and
 * the user info live in the extra data under reserved ("_"-prefixed) keys.
 */
public class AccountRecord extends YandexAccount {
    public ExtraDataBase extraData;

    public AccountRecord(String name, String xToken, String accountType, String uid,
            AmTypes.Affinity affinity) {
        super(name, xToken, accountType, affinity);
        this.extraData = AuthHelper.createEmptyAccountData();
        if (uid != null) {
            extraData.putEntry("uid", uid);
        }
    }

    public AccountRecord(String name, String password, String accountType, ExtraDataBase extraData,
            AmTypes.Affinity affinity) {
        super(name, password, accountType, affinity);
        this.extraData = extraData != null ? extraData : AuthHelper.createEmptyAccountData();
    }

    /**
     * Takes over what this record lacks from an older record of the same account: the newer
     * extra values win, a missing x-token is kept from the other.
     */
    public void merge(AccountRecord other) {
        if (other == null) {
            return;
        }
        extraData.sync(other.extraData);
        if (mXtoken == null) {
            mXtoken = other.mXtoken;
        }
        if (mAccountType == null) {
            mAccountType = other.mAccountType;
        }
    }

    public void update(AccountResult result) {
        if (result == null) {
            return;
        }
        putIfChanged("uid", result.uid);
        putIfChanged("display_name", result.displayName);
        putIfChanged("avatar_url", result.avatarUrl);
        putIfChanged("is_staff", String.valueOf(result.isStaff));
        putIfChanged("is_beta_tester", String.valueOf(result.isBetaTester));
    }

    private void putIfChanged(String key, String value) {
        if (value != null && !value.equals(extraData.getValue(key))) {
            extraData.putEntry(key, value);
        }
    }

    /**
     * Same account with the same x-token, type and extra values.
     */
    public boolean matches(AccountRecord other) {
        return other != null && equals(other)
                && equalStrings(mXtoken, other.mXtoken)
                && equalStrings(mAccountType, other.mAccountType)
                && extraData.equals(other.extraData);
    }

    private static boolean equalStrings(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String getUid() {
        return extraData.getValue("uid");
    }

    @Override
    public ExtraData getExtraData() {
        return extraData;
    }

    @Override
    public String getDisplayName() {
        String displayName = extraData.getValue("display_name");
        return displayName != null ? displayName : name;
    }

    @Override
    public String getAvatarUrl() {
        return extraData.getValue("avatar_url");
    }

    @Override
    public boolean isStaff() {
        return "true".equals(extraData.getValue("is_staff"));
    }

    @Override
    public boolean isBetaTester() {
        return "true".equals(extraData.getValue("is_beta_tester"));
    }
}
