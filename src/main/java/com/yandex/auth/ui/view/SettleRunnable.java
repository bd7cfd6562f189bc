/*
 * Posted by scheduleSettle. If scrollX hasn't moved since then, it smooth-scrolls to the centred
 * item; otherwise it reschedules, polling every 20 ms until scrolling stops.
 */
package com.yandex.auth.ui.view;

final class SettleRunnable implements Runnable {

    private AccountGalleryView gallery;

    SettleRunnable(AccountGalleryView gallery) {
        this.gallery = gallery;
    }

    @Override
    public final void run() {
        if (gallery.getScrollX() == gallery.settleStartX) {
            gallery.smoothScrollToItem(gallery.getCurrentIndex());
        } else {
            gallery.scheduleSettle();
        }
    }
}
