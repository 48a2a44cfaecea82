// Stand-in for the Lookback SDK's UiBus (io.lookback.sdk, not on Maven Central): Otto's bus, with events
// posted from other threads delivered on the main thread.
package io.lookback.sdk.ui.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class UiBus {
    private final Bus bus = new Bus();
    private final Handler main = new Handler(Looper.getMainLooper());

    public void register(Object subscriber) {
        bus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bus.post(event);
        } else {
            main.post(new Runnable() {
                @Override
                public void run() {
                    bus.post(event);
                }
            });
        }
    }
}
