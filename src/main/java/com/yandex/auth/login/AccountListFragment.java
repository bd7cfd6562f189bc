/*
 * Each chooseAccounts call rebuilds one text row per account; a tap hides the list and hands the
 * account to requestAuthToken, and showAccountList makes the list visible again.
 */
package com.yandex.auth.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yandex.auth.R;
import com.yandex.auth.YandexAccount;

import java.util.List;

/**
 * The chooser shown by AccountListActivity: one row per account (a tap requests its token) and
 * the add-account button.
 */
public final class AccountListFragment extends AccountChooserFragment {
    /**
     * Set in onCreateView, so showAccountList and chooseAccounts need the view to exist first.
     */
    private ViewGroup accountList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.am_account_list, container, false);
        accountList = (ViewGroup) view.findViewById(R.id.am_account_list);
        return view;
    }

    @Override
    protected void showAccountList() {
        accountList.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean chooseAccounts(final List<YandexAccount> accounts) {
        // Old rows are removed so repeated calls do not duplicate accounts.
        accountList.removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final YandexAccount account : accounts) {
            final TextView row = (TextView) inflater.inflate(R.layout.am_account_list_item, accountList, false);
            row.setText(account.name);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    accountList.setVisibility(View.GONE);
                    requestAuthToken(account);
                }
            });
            accountList.addView(row);
        }
        // False for an empty list, telling the caller there was nothing to choose.
        return !accounts.isEmpty();
    }
}
