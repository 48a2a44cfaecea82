// Part of the stand-in for Glide (com.github.bumptech.glide:glide), which Maven Central does not serve.
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.transition.Transition;

public interface Target<R> {
    /** Asks for the size to load at; 0 means the image's own size. */
    interface SizeReadyCallback {
        void onSizeReady(int width, int height);
    }

    void getSize(SizeReadyCallback callback);

    void onResourceReady(R resource, Transition<? super R> transition);

    void onLoadFailed(Drawable errorDrawable);
}
