package com.yandex.auth.external;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * One clickable row of the service list, showing the service's icon.
 */
public final class ExternalServiceInfoView extends FrameLayout {
    public final ImageView iconView;

    public ExternalServiceInfoView(Context context) {
        super(context);
        setClickable(true);
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
