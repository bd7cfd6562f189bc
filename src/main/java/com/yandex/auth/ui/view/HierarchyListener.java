/*
 * Watches the gallery's content ViewGroup and resets the cached content and itemWidth, so
 * PreDrawListener binds and measures again on the next frame. An added child that leaves more than
 * one child, and any removal, clears both; a sole child supplies its width, which may still be 0
 * before layout.
 */
package com.yandex.auth.ui.view;

import android.view.View;
import android.view.ViewGroup;

final class HierarchyListener implements ViewGroup.OnHierarchyChangeListener {

    private PreDrawListener owner;

    HierarchyListener(PreDrawListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onChildViewAdded(View parent, View child) {
        if (owner.gallery.content == parent) {
            if (owner.gallery.content.getChildCount() > 1) {
                owner.gallery.content = null;
                owner.gallery.itemWidth = 0;
            }else {
                owner.gallery.itemWidth = child.getWidth();
            }
        }
    }

    @Override
    public final void onChildViewRemoved(View parent, View child) {
        owner.gallery.content = null;
        owner.gallery.itemWidth = 0;
    }
}
