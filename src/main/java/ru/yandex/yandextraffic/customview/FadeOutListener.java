/*
 * Runs when the map image's fade-in ends: it hides the loading overlay image, then starts the
 * fade-out of the loading view, with a LoadingFadeOutListener attached.
 */
package ru.yandex.yandextraffic.customview;

import android.view.View;
import android.view.animation.Animation;

class FadeOutListener implements Animation.AnimationListener {
    final Animation fadeOut;
    final MapScaleControlView view;

    FadeOutListener(MapScaleControlView view, Animation fadeOut) {
        this.view = view;
        this.fadeOut = fadeOut;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.loadingImage.setVisibility(View.GONE);
        // Undoes the 0.25 alpha that startLoading put on the map image.
        view.mapImage.setAlpha(1f);
        fadeOut.setAnimationListener(new LoadingFadeOutListener(this));
        view.loadingView.startAnimation(fadeOut);
    }
}
