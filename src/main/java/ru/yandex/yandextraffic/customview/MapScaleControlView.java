/*
 * A map preview with zoom in and zoom out buttons and a loading overlay. bindMap ties the view to
 * a map id, reads the stored zoom and bitmap from WidgetPreferences and registers for city
 * changes. Each load goes through startLoading, which dims the current bitmap and runs a
 * MapImageTask on the serial executor; onMapRendered then shows the result, fades it in and
 * re-enables the buttons. The zoom listeners and ResetMapRunnable in this package read and write
 * the package-private fields directly, and the bitmap helpers build the placeholder shown while a
 * zoomed map loads.
 */
package ru.yandex.yandextraffic.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ru.yandex.yandextraffic.R;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;
import ru.yandex.yandextraffic.tasks.MapImageTask;

public class MapScaleControlView extends FrameLayout implements MapImageTask.MapListener, WidgetPreferences.CityChangeListener {
    WidgetPreferences mapStore;
    int mapId;
    /**
     * The last shown or placeholder bitmap; startLoading copies it into the overlay, so the zoom
     * listeners replace it before calling startLoading.
     */
    Bitmap mapBitmap;
    View zoomInButton;
    View zoomOutButton;
    View loadingView;
    ImageView mapImage;
    ImageView loadingImage;

    public MapScaleControlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.map_settings_control_view, this);

        zoomInButton = findViewById(R.id.map_controls_zoom_in_button);
        zoomOutButton  = findViewById(R.id.map_controls_zoom_out_button);
        loadingView = findViewById(R.id.map_controls_loading);
        mapImage = ((ImageView)findViewById(R.id.map));
        loadingImage = ((ImageView)findViewById(R.id.map_loading));
    }

    /**
     * Must run before any click or city change, because the listeners and onCityChanged use
     * mapStore, which is only created here; each call creates a new store and adds another
     * listener.
     */
    public void bindMap(int mapId) {
        this.mapId = mapId;
        mapStore = new WidgetPreferences(getContext());
        mapStore.addListener(this);

        // A null zoom leaves both buttons in their default enabled state.
        Integer zoom = mapStore.getMapZoom(getContext(), mapId);
        if (null != zoom) {
            setZoomButtonsStateFromZoom(zoom);
        }

        zoomInButton.setOnClickListener(new ZoomInListener(this, mapId));

        zoomOutButton.setOnClickListener(new ZoomOutListener(this, mapId));

        mapBitmap = mapStore.getBitmap(mapId);
        // With no stored bitmap the map is requested at once and the overlay starts with no image.
        if (null == mapBitmap){
            startLoading();
        }else{
            mapImage.setImageBitmap(mapBitmap);
        }
    }

    /**
     * Shows the current mapBitmap at 0.25 alpha in the overlay and dims the map image to the same
     * alpha, so the rendered map can fade in over it.
     */
    final void startLoading() {
        loadingImage.setImageBitmap(mapBitmap);
        mapImage.setAlpha(.25f);
        loadingImage.setVisibility(View.VISIBLE);
        loadingImage.setAlpha(.25f);
        loadingView.setVisibility(View.VISIBLE);

        MapImageTask mapImageTask = new MapImageTask(this.getContext(), mapId, true);
        mapImageTask.setListener(this);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so renders from quick
        // repeated clicks do not overlap.
        mapImageTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
    }

    @Override
    public void onMapRendered(Bitmap map) {
        // A null render keeps the previous bitmap and skips the fade, but the buttons are still
        // re-enabled below.
        if (null != map) {
            mapBitmap = map;
            mapImage.setImageBitmap(map);
            startFadeAnimation();
        }
        // Both buttons are enabled first and the zoom limits then disable one, since the zoom
        // listeners disabled both before loading.
        zoomOutButton.setEnabled(true);
        zoomInButton.setEnabled(true);

        Integer zoom = mapStore.getMapZoom(getContext(), mapId);
        if (null != zoom) {
            setZoomButtonsStateFromZoom(zoom);
        }
    }

    @Override
    public void onCityChanged() {
        new Handler(Looper.getMainLooper()).post(new ResetMapRunnable(this));
    }

    /**
     * Only ever disables: below 6 turns off zoom out and above 16 turns off zoom in, while zoom 6
     * to 16 leaves both buttons as they are. For example, zoom 5 disables zoom out and 17 disables
     * zoom in.
     */
    private void setZoomButtonsStateFromZoom(int zoom) {
        if (zoom < 6) {
            zoomOutButton.setEnabled(false);
        }else{
            if (zoom > 16) {
                zoomInButton.setEnabled(false);
            }
        }
    }

    /**
     * Draws the bitmap onto a new width by height ARGB canvas, scaled by the width ratio and
     * centered vertically. Example: 300x200 into 600x400 gives scale 2 and offset (400-400)/2 = 0;
     * into 600x500 the offset is 50.
     */
    final Bitmap scaleToFit(Bitmap bitmap, int width, int height) {
        Bitmap output;

        output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float imageWidth = bitmap.getWidth();
        float imageHeight = bitmap.getHeight();
        Canvas canvas = new Canvas(output);
        float scale = width/imageWidth;
        Matrix transformation = new Matrix();
        transformation.postTranslate(0, (height - imageHeight*scale)/2f);
        // preScale after postTranslate applies the scale first and the translation last, so the
        // vertical offset is in output pixels.
        transformation.preScale(scale, scale);

        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, transformation, paint);

        return output;
    }

    /**
     * Cuts a centered rectangle: 600x400 down to 300x200 starts at (150,100). If createBitmap
     * throws, for example when the crop is larger than the source, the source is returned
     * unchanged.
     */
    final Bitmap cropCenter(Bitmap source, int cropedWidth, int cropedHeight){
        Bitmap creaped = source;
        try {
            creaped = Bitmap.createBitmap(source,
                    (source.getWidth() - cropedWidth)/2,
                    (source.getHeight() - cropedHeight)/2,
                    cropedWidth,
                    cropedHeight
                );
        } catch (Exception e) {
        }
        return creaped;
    }

    /**
     * Returns a copy with white borders of the given sizes on every side; on any exception the
     * source itself comes back.
     */
    final Bitmap padWithWhite(Bitmap source, int paddingWith, int paddingHeight){
        Bitmap padded = source;
        try {
            Bitmap paddedBitmap = Bitmap.createBitmap(
                    source.getWidth() + paddingWith*2,
                    source.getHeight() + paddingHeight*2,
                    source.getConfig()
                );
            Canvas canvas = new Canvas(paddedBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(source, paddingWith, paddingHeight, null);
            padded = paddedBitmap;
        } catch (Exception e) {
        }
        return padded;
    }

    /**
     * The fade-in runs on the map image, and its listener starts the loading view's fade-out when
     * it ends.
     */
    private void startFadeAnimation() {
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        fadeIn.setAnimationListener(new FadeOutListener(MapScaleControlView.this, fadeOut));
        mapImage.startAnimation(fadeIn);
    }
}
