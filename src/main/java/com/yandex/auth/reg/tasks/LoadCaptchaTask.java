/*
 * Requests a new captcha key and image URL, then downloads the image on this background thread and
 * delivers the combined CaptchaResponse to a LoadCaptchaListener screen.
 */
package com.yandex.auth.reg.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.yandex.auth.accountops.ClientInfo;
import com.yandex.auth.reg.data.CaptchaResponse;
import com.yandex.auth.reg.data.ErrorType;

/**
 * Gets a new captcha for the track: its key, then its image (through the library's queue).
 */
public final class LoadCaptchaTask extends RegTask<CaptchaResponse> {
    public interface LoadCaptchaListener {
        void onCaptchaResponse(CaptchaResponse response);
    }

    public LoadCaptchaTask(TaskOwner owner, Context context) {
        super(owner, context);
    }

    @Override
    protected final CaptchaResponse doInBackground(Void... params) {
        CaptchaResponse response = call(new CaptchaResponse(), "captcha");
        if (response.getStatus() == ErrorType.OK) {
            // The future is both the success listener and the error listener of the image request,
            // so get below blocks until one of them fires.
            RequestFuture<Bitmap> image = RequestFuture.newFuture();
            // A maximum width and height of 0 ask the image request for the bitmap at its full
            // decoded size.
            ClientInfo.getRequestQueue().add(new ImageRequest(response.imageUrl, image, 0, 0,
                    ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, image));
            try {
                response.image = image.get();
            } catch (Exception e) {
                // Any download failure also discards the fetched key, and the screen gets a fresh
                // response parsed with the "network" status and no body.
                CaptchaResponse failed = new CaptchaResponse();
                failed.parse("network", null);
                return failed;
            }
        }
        return response;
    }

    @Override
    final void deliver(Object target, CaptchaResponse result) {
        if (target instanceof LoadCaptchaListener) {
            ((LoadCaptchaListener) target).onCaptchaResponse(result);
        }
    }
}
