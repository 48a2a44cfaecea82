// Stand-in for the Facebook SDK's CallbackManager (com.facebook.android:facebook-core): hands an
// activity result to the callback registered for its request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** What the login manager and share dialog register under their request codes. */
    interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    void registerCallback(int requestCode, Callback callback);

    class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
                private final Map<Integer, Callback> callbacks = new HashMap<>();

                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    Callback callback = callbacks.get(requestCode);
                    return callback != null && callback.onActivityResult(resultCode, data);
                }

                @Override
                public void registerCallback(int requestCode, Callback callback) {
                    callbacks.put(requestCode, callback);
                }
            };
        }
    }
}
