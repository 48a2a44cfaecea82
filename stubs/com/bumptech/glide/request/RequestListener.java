// Part of the stand-in for Glide (com.github.bumptech.glide:glide), which Maven Central does not serve.
// Returning true from either method means the listener has dealt with the outcome, so the target is not told.
package com.bumptech.glide.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

public interface RequestListener<R> {
    boolean onLoadFailed(@Nullable GlideException e, Object model, Target<R> target, boolean isFirstResource);

    boolean onResourceReady(@NonNull R resource, Object model, Target<R> target, DataSource dataSource,
                            boolean isFirstResource);
}
