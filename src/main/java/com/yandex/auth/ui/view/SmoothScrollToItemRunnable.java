/*
 * Deferred smoothScrollToItem, stored as pendingAction and run from onDraw once the gallery is
 * laid out.
 */
package com.yandex.auth.ui.view;

/**
 * Плавно прокручивает галлерею, когда она будет разложена на экране
 */
final class SmoothScrollToItemRunnable implements Runnable {

    private AccountGalleryView gallery;
    private int index;

    SmoothScrollToItemRunnable(AccountGalleryView gallery, int index) {
        this.gallery = gallery;
        this.index = index;
    }

    @Override
    public final void run() {
        gallery.smoothScrollToItem(index);
        gallery.pendingAction = null;
    }
}
