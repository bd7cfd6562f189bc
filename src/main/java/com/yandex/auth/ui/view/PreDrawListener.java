/*
 * Before each frame, binds the gallery to its first child ViewGroup and measures the item width,
 * then pads the content so the first and last items can be centred. PreDrawListener reads and
 * writes the gallery's content and itemWidth, which HierarchyListener clears when children change.
 */
package com.yandex.auth.ui.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    final AccountGalleryView gallery;

    PreDrawListener(AccountGalleryView gallery) {
        this.gallery = gallery;
    }

    @Override
    public final boolean onPreDraw() {
        if (gallery.content == null) {
            // The first child must be a ViewGroup; the cast fails otherwise, and a missing child
            // throws just below.
            gallery.content = (ViewGroup) gallery.getChildAt(0);
            if (gallery.content == null) {
                throw new UnsupportedOperationException(
                        "AccountGalleryView should have a child ViewGroup");
            }
            gallery.content.setOnHierarchyChangeListener(new HierarchyListener(this));
        }
        if (gallery.itemWidth == 0) {
            final int childCount = gallery.content.getChildCount();
            if (childCount > 0) {
                gallery.itemWidth = gallery.content.getChildAt(0).getWidth();
                if (gallery.itemWidth == 0) {
                    // A zero width means layout hasn't happened yet, so the frame proceeds and
                    // measuring is retried on the next one.
                    return true;
                }
                for (int i = 1; i < childCount; i++) {
                    if (gallery.content.getChildAt(i).getWidth() != gallery.itemWidth) {
                        throw new IllegalArgumentException(
                                "All children should have the same width");
                    }
                }
                View head = gallery.content.getChildAt(0);
                View tail = gallery.content.getChildAt(childCount - 1);
                // Example: a 400 px gallery with 100 px items gets 150 px padding on each side,
                // which puts the first item's centre at 200, under the gallery's centre, at
                // scrollX 0.
                final int paddingLeft = gallery.getWidth() / 2 - head.getWidth() / 2;
                final int paddingRight = gallery.getWidth() / 2 - tail.getWidth() / 2;
                gallery.content.setPadding(paddingLeft, 0, paddingRight, 0);
                gallery.content.requestLayout();
                // Returning false cancels this frame, so layout can run with the new padding
                // first.
                return false;
            }
        }
        return true;
    }
}
