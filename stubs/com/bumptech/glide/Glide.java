// Stand-in for Glide (com.github.bumptech.glide:glide), which Maven Central does not serve. It does Glide's
// work on a small scale: it fetches the image (http/https with the request's headers, file, content and
// resource URIs, files), decodes it off the main thread, scaled to the target, and hands it to the target
// on the main thread. There is no cache and no decoder registry: bitmaps and drawables of them only.
package com.bumptech.glide;

import android.content.Context;

public class Glide {
    private Glide() {
    }

    public static RequestManager with(Context context) {
        return new RequestManager(context.getApplicationContext());
    }
}
