/*
 * Raises the stored zoom by one, disables both zoom buttons until the render arrives, and swaps
 * mapBitmap for a twice-enlarged center crop, so the overlay previews the zoomed map.
 */
package ru.yandex.yandextraffic.customview;

import android.graphics.Bitmap;
import android.view.View;

class ZoomInListener implements View.OnClickListener {
    final MapScaleControlView view;
    final int mapId;

    ZoomInListener(MapScaleControlView view, int mapId) {
        this.view = view;
        this.mapId = mapId;
    }

    @Override
    public void onClick(View aview) {
        // Reads the zoom through view.mapId but writes it with its own mapId; both come from the
        // same bindMap call. With no stored zoom the click does nothing.
        Integer zoom = view.mapStore.getMapZoom(view.getContext(), view.mapId);
        if (null != zoom) {
            zoom += 1;
            view.mapStore.setMapZoom(mapId, zoom);
            view.zoomInButton.setEnabled(false);
            view.zoomOutButton.setEnabled(false);

            if (null != view.mapBitmap) {
                // Example: a 300x200 map is scaled to 600x400, then cropped back to 300x200
                // starting at (150,100).
                Bitmap scaledBitmap = view.scaleToFit(
                                    view.mapBitmap,
                                    view.mapBitmap.getWidth()*2,
                                    view.mapBitmap.getHeight()*2
                                   );
                Bitmap clippedBitmap = view.cropCenter(
                                    scaledBitmap,
                                    view.mapBitmap.getWidth(),
                                    view.mapBitmap.getHeight()
                                   );

                view.mapBitmap = clippedBitmap;
            }
            view.startLoading();
        }
    }
}
