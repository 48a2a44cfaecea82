// Part of the stand-in for Glide (com.github.bumptech.glide:glide), which Maven Central does not serve.
// Puts the loaded bitmap or drawable into its ImageView.
package com.bumptech.glide.request.target;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.transition.Transition;

public class ImageViewTarget<Z> implements Target<Z> {
    private final ImageView view;

    public ImageViewTarget(ImageView view) {
        this.view = view;
    }

    public ImageView getView() {
        return view;
    }

    @Override
    public void getSize(SizeReadyCallback callback) {
        callback.onSizeReady(view.getWidth(), view.getHeight());
    }

    @Override
    public void onResourceReady(Z resource, Transition<? super Z> transition) {
        if (resource instanceof Bitmap) {
            view.setImageBitmap((Bitmap) resource);
        } else if (resource instanceof Drawable) {
            view.setImageDrawable((Drawable) resource);
        }
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        view.setImageDrawable(errorDrawable);
    }
}
