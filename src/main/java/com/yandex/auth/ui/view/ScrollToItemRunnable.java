/*
 * Deferred scrollToItem, stored as pendingAction and run from onDraw once the gallery is laid out.
 */
package com.yandex.auth.ui.view;

/**
 * Прокручивает галлерею, когда она будет разложена на экране
 */
final class ScrollToItemRunnable implements Runnable {

    private AccountGalleryView gallery;
    private int index;

    ScrollToItemRunnable(AccountGalleryView gallery, int index) {
        this.gallery = gallery;
        this.index = index;
    }

    @Override
    public final void run() {
        gallery.scrollToItem(this.index);
        gallery.pendingAction = null;
    }
}
