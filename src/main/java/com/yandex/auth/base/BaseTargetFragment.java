/*
 * Retained base fragment that works on behalf of a target fragment. It reads its config through
 * that target, builds account storage from that config, and asks the target to refresh when the
 * target implements Refreshable. Subclasses release their resources in cleanup, which onDestroy
 * calls.
 */
package com.yandex.auth.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.yandex.auth.AmConfig;
import com.yandex.auth.accountops.AccountManagerFactory;
import com.yandex.auth.accountops.AccountStorage;
import com.yandex.auth.util.AccountUtils;
import com.yandex.auth.util.ContextHolder;

public abstract class BaseTargetFragment extends Fragment implements ConfigProvider {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so onDestroy and cleanup run on final removal rather than on each
        // configuration change.
        setRetainInstance(true);
    }

    @Override
    public final AmConfig getConfig() {
        return AccountUtils.configFromFragment(getTargetFragment());
    }

    public final AccountStorage getAccountStorage() {
        return AccountManagerFactory.create(ContextHolder.getContext(), getConfig());
    }

    public final void notifyTargetRefresh() {
        final Fragment target = getTargetFragment();
        // A null target fails the instanceof check, so nothing happens when no target is set.
        if (target instanceof Refreshable) {
            ((Refreshable) target).refresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.cleanup();
    }

    public abstract void cleanup();

    public interface Refreshable {
        void refresh();
    }
}
