// Stand-in for the Lookback SDK's ScreenParams (io.lookback.sdk, not on Maven Central): the size and density
// a recording of the screen is made at.
package io.lookback.sdk.record.screen;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenParams {
    private final int width;
    private final int height;
    private final int densityDpi;

    private ScreenParams(int width, int height, int densityDpi) {
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
    }

    public static ScreenParams forScreen(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new ScreenParams(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
    }

    /** Half the width and height. */
    public ScreenParams downscaled() {
        return new ScreenParams(width / 2, height / 2, densityDpi / 2);
    }
}
