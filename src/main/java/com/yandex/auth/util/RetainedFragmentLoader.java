/*
 * load looks up the fragment under its class name and creates one by reflection when the manager
 * has none. Either way it points the fragment at the target screen. Each call uses the manager,
 * target and type given to the constructor.
 */
package com.yandex.auth.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Finds (or creates and adds) the retained presenter fragment of a screen and makes the screen
 * its target.
 */
public final class RetainedFragmentLoader<T extends Fragment> {
    private final FragmentManager manager;
    private final Fragment target;
    private final Class<T> type;

    public RetainedFragmentLoader(FragmentManager manager, Fragment target, Class<T> type) {
        this.manager = manager;
        this.target = target;
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public T load() {
        // The class name is the tag, so a later load of the same type finds the fragment an
        // earlier load added.
        String tag = type.getName();
        T fragment = (T) manager.findFragmentByTag(tag);
        if (fragment == null) {
            try {
                // newInstance needs an accessible no-argument constructor; any failure is rethrown
                // as IllegalStateException.
                fragment = type.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create " + tag, e);
            }
            manager.beginTransaction().add(fragment, tag).commit();
        }
        // This is set on every load, for a found fragment too, so it refers to the current target
        // screen.
        fragment.setTargetFragment(target, 0);
        return fragment;
    }
}
