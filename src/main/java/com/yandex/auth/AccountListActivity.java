package com.yandex.auth;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.yandex.auth.base.AmActivity;
import com.yandex.auth.login.AccountListFragment;

/**
 * The screen an app opens to get an account: lists the accounts (AccountListFragment) and offers
 * to add one; it ends with the chosen account and its token, or cancelled.
 */
public class AccountListActivity extends AmActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            attachFragment(R.id.am_account_list_container, new AccountListFragment(), fm, ft);
            ft.commit();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.am_account_list_activity;
    }
}
