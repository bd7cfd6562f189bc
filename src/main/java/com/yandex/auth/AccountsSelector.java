/*
 * A settable AccountsPredicate whose setters change its answers in place, so one instance can be
 * adjusted between queries.
 */
package com.yandex.auth;

public class AccountsSelector implements AccountsPredicate {
    /**
     * 62 sets every account-type flag in AccountType, so by default no type is filtered out;
     * affinity and name start null and no uid is required.
     */
    private int accountType = 62;
    private AmTypes.Affinity affinity;
    private boolean uidRequired;
    private String accountName;

    @Override
    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    @Override
    public AmTypes.Affinity getAffinity() {
        return affinity;
    }

    public void setAffinity(AmTypes.Affinity affinity) {
        this.affinity = affinity;
    }

    @Override
    public boolean isUidRequired() {
        return uidRequired;
    }

    public void setUidRequired(boolean uidRequired) {
        this.uidRequired = uidRequired;
    }

    @Override
    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
}
