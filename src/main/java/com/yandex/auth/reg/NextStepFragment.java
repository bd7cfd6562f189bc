package com.yandex.auth.reg;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.yandex.auth.AuthHelper;

/**
 * Last step: hands the account the registration created (already added to the library) back to
 * the caller and closes the registration.
 */
public class NextStepFragment extends Fragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SharedPreferences prefs = AuthHelper.getRegistrationPreferences();
        Intent result = new Intent("com.yandex.auth.intent.RETURN_NEW_ACCOUNT");
        result.putExtra(AccountManager.KEY_ACCOUNT_NAME, RegistrationManager.findExistingAccount(prefs));
        result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, RegistrationManager.getExistingAccountType(prefs));
        RegistrationManager.setExistingAccount(prefs, null, null);
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }
}
