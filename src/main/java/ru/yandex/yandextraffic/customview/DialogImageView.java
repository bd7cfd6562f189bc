/*
 * An ImageView that can hide itself on landscape screens below the large size class.
 * setHiddenInLandscape stores the flag and applies it at once from the current resources
 * configuration, and onConfigurationChanged reapplies it on each configuration change, so both
 * paths share applyVisibility.
 */
package ru.yandex.yandextraffic.customview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class DialogImageView extends ImageView {

    private boolean hiddenInLandscape;

    public DialogImageView(Context context) {
        super(context);
    }

    public DialogImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHiddenInLandscape(boolean hiddenInLandscape) {
        this.hiddenInLandscape = hiddenInLandscape;
        applyVisibility(getContext().getResources().getConfiguration());
    }

    /**
     * While the flag is false this does nothing, so a view already set to GONE stays hidden if the
     * flag is later cleared.
     */
    protected void applyVisibility(Configuration newConfig) {
        if (hiddenInLandscape) {
            boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            // The mask isolates the size bits of screenLayout, so large and xlarge screens count
            // here and only smaller screens hide the image in landscape.
            boolean isXLarge = (newConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
            if (isLandscape && !isXLarge) {
                setVisibility(View.GONE);
            } else {
                setVisibility(View.VISIBLE);
            }
        }
    }
    
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyVisibility(newConfig);
    }
}
