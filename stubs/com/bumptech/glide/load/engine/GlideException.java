// Part of the stand-in for Glide (com.github.bumptech.glide:glide), which Maven Central does not serve.
package com.bumptech.glide.load.engine;

import android.util.Log;

public final class GlideException extends Exception {
    public GlideException(String message) {
        super(message);
    }

    public GlideException(String message, Throwable cause) {
        super(message, cause);
    }

    public void logRootCauses(String tag) {
        Throwable root = this;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        Log.i(tag, "Root cause: " + root, root);
    }
}
