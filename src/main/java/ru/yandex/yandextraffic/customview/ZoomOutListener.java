/*
 * Lowers the stored zoom by one, disables both zoom buttons until the render arrives, and replaces
 * mapBitmap with a half-size copy padded with white back to the original size, so the overlay
 * previews the wider view while the new map loads.
 */
package ru.yandex.yandextraffic.customview;

import android.graphics.Bitmap;
import android.view.View;

class ZoomOutListener implements View.OnClickListener {
    final MapScaleControlView view;
    final int mapId;

    ZoomOutListener(MapScaleControlView view, int mapId) {
        this.view = view;
        this.mapId = mapId;
    }

    @Override
    public void onClick(View aview) {
        // With no stored zoom nothing happens. Zoom limits are not checked here, only through the
        // button states that MapScaleControlView sets.
        Integer zoom = view.mapStore.getMapZoom(view.getContext(), view.mapId);
        if (null != zoom) {
            zoom -= 1;
            view.mapStore.setMapZoom(mapId, zoom);
            view.zoomInButton.setEnabled(false);
            view.zoomOutButton.setEnabled(false);

            if (null != view.mapBitmap) {
                Bitmap halvedBitmap = view.scaleToFit(
                            view.mapBitmap,
                            view.mapBitmap.getWidth()/2,
                            view.mapBitmap.getHeight()/2
                            );
                // Each side gets half the size difference. For example, 300x200 is halved to
                // 150x100 and padded by 75 and 50 per side back to 300x200.
                Bitmap paddedBitmap = view.padWithWhite(
                        halvedBitmap,
                        (view.mapBitmap.getWidth() - halvedBitmap.getWidth())/2,
                        (view.mapBitmap.getHeight() - halvedBitmap.getHeight())/2
                        );

                view.mapBitmap = paddedBitmap;
            }
            view.startLoading();
        }
    }
}
