package ru.yandex.yandextraffic.customview;

import android.view.View;
import android.view.animation.Animation;

/**
 * Runs when the loading indicator has faded out and hides it for good.
 */
class LoadingFadeOutListener implements Animation.AnimationListener {
    final FadeOutListener listener;

    LoadingFadeOutListener(FadeOutListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        listener.view.loadingView.setVisibility(View.GONE);
    }
}
