// Part of the stand-in for Glide (com.github.bumptech.glide:glide), which Maven Central does not serve.
// A request: the model, options and listener, run by into().
package com.bumptech.glide;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each load on a shared four-thread pool and posts the result to the main thread, but unlike
 * Glide, into() neither cancels nor replaces an earlier request on the same target, so an older
 * load can land after a newer one.
 */
public class RequestBuilder<T> {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private final Class<T> resourceClass;
    private Object model;
    private boolean circleCrop;
    private RequestListener<T> listener;

    RequestBuilder(Context context, Class<T> resourceClass) {
        this.context = context;
        this.resourceClass = resourceClass;
    }

    public RequestBuilder<T> load(Object model) {
        this.model = model;
        return this;
    }

    public RequestBuilder<T> apply(RequestOptions options) {
        circleCrop |= options.isCircleCrop();
        return this;
    }

    public RequestBuilder<T> listener(RequestListener<T> listener) {
        this.listener = listener;
        return this;
    }

    public ImageViewTarget<T> into(ImageView view) {
        return into(new ImageViewTarget<T>(view));
    }

    public <Y extends Target<T>> Y into(final Y target) {
        final Object model = this.model;
        target.getSize((width, height) -> EXECUTOR.execute(() -> {
            try {
                // Only REMOTE or LOCAL, since nothing is cached; Glide reports a cache source when
                // a load is served from its caches.
                DataSource source = isRemote(model) ? DataSource.REMOTE : DataSource.LOCAL;
                T resource = transcode(decode(fetch(model), width, height));
                MAIN.post(() -> {
                    if (listener == null || !listener.onResourceReady(resource, model, target, source, true)) {
                        target.onResourceReady(resource, null);
                    }
                });
            } catch (Exception e) {
                GlideException error = e instanceof GlideException ? (GlideException) e
                        : new GlideException("Failed to load resource", e);
                MAIN.post(() -> {
                    if (listener == null || !listener.onLoadFailed(error, model, target, true)) {
                        target.onLoadFailed(null);
                    }
                });
            }
        }));
        return target;
    }

    private static boolean isRemote(Object model) {
        String s = model instanceof GlideUrl ? ((GlideUrl) model).toStringUrl() : String.valueOf(model);
        return s.startsWith("http://") || s.startsWith("https://");
    }

    /**
     * Unlike Glide, resource ids, byte arrays, bitmaps, drawables and data URIs are not loaded
     * here; each ends as a failed load.
     */
    private byte[] fetch(Object model) throws IOException, GlideException {
        if (model == null) {
            throw new GlideException("Received null model");
        }
        if (model instanceof GlideUrl) {
            GlideUrl url = (GlideUrl) model;
            return fetchUrl(url.toStringUrl(), url.getHeaders());
        }
        if (model instanceof File) {
            try (InputStream in = new FileInputStream((File) model)) {
                return read(in);
            }
        }
        Uri uri = model instanceof Uri ? (Uri) model : Uri.parse(model.toString());
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return fetchUrl(uri.toString(), null);
        }
        if (scheme == null) {
            try (InputStream in = new FileInputStream(uri.toString())) {
                return read(in);
            }
        }
        if (ContentResolver.SCHEME_FILE.equals(scheme) || ContentResolver.SCHEME_CONTENT.equals(scheme)
                || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    throw new GlideException("No data for " + uri);
                }
                return read(in);
            }
        }
        throw new GlideException("No loader for model " + model);
    }

    private static byte[] fetchUrl(String url, Map<String, String> headers) throws IOException, GlideException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(2500);
            conn.setReadTimeout(2500);
            // Java's own redirect following stays within one protocol, so an http-to-https
            // redirect ends in a failed status here, while Glide follows such redirects itself.
            conn.setInstanceFollowRedirects(true);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                throw new GlideException("Http request failed, status code: " + code);
            }
            try (InputStream in = conn.getInputStream()) {
                return read(in);
            }
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Decodes the data, subsampled so that it is not much larger than the target. */
    private Bitmap decode(byte[] data, int width, int height) throws GlideException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new GlideException("Failed to decode image data (" + data.length + " bytes)");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (width > 0 && height > 0) {
            while (bounds.outWidth / (options.inSampleSize * 2) >= width
                    && bounds.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize = Math.max(1, options.inSampleSize) * 2;
            }
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            throw new GlideException("Failed to decode image data (" + data.length + " bytes)");
        }
        return circleCrop ? circleCrop(bitmap) : bitmap;
    }

    private static Bitmap circleCrop(Bitmap in) {
        int size = Math.min(in.getWidth(), in.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(in, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix m = new android.graphics.Matrix();
        m.setTranslate(-(in.getWidth() - size) / 2f, -(in.getHeight() - size) / 2f);
        shader.setLocalMatrix(m);
        paint.setShader(shader);
        new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return out;
    }

    /**
     * Only Bitmap or BitmapDrawable results: an animated GIF comes back as one still frame, where
     * Glide gives an animated GifDrawable.
     */
    private T transcode(Bitmap bitmap) throws GlideException {
        if (resourceClass.isAssignableFrom(Bitmap.class)) {
            return resourceClass.cast(bitmap);
        }
        if (resourceClass.isAssignableFrom(BitmapDrawable.class)) {
            return resourceClass.cast(new BitmapDrawable(context.getResources(), bitmap));
        }
        throw new GlideException("No decoder from image data to " + resourceClass.getName());
    }
}
