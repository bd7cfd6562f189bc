/*
 * Narrows the social service list to mail providers with its own heading, by overriding the base
 * list fragment's heading and account-source hooks.
 */
package com.yandex.auth.login;

import com.yandex.auth.R;
import com.yandex.auth.external.ExternalAuthTask;
import com.yandex.auth.external.ExternalProviders;

import java.util.List;

public final class MailServiceListFragment extends SocialServiceListFragment {
    @Override
    protected final int getHeadingResId() {
        return R.string.mail_list_title;
    }

    @Override
    protected final List<ExternalAuthTask> getExternalAccounts() {
        return ExternalProviders.getMailProviders(presenter.getSocialManager());
    }
}
