package com.caldavia.android.model;

import com.caldavia.android.Quora;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;
import com.zentero.smytesdk.ZenteroClient;
import com.zentero.smytesdk.ZenteroClientException;

public class ZenteroManager {
    static final String ZENTERO_API_KEY = "YOUR_ZENTERO_API_KEY";
    static final String TAG = ZenteroManager.class.getSimpleName();
    /**
     * Set only after start succeeds, so a failed start is retried on the next call.
     */
    static boolean hasInitialized = false;

    // Initialize Zentero with the user session id.
    public static void maybeInitializeZentero() {
        if (hasInitialized) return;

        String sessionID = QCookies.getCookie("s", true);

        // Only start Zentero if there is a user session (getCookie gives null when there is none).
        if (sessionID == null || sessionID.isEmpty()) return;

        // The cookie holds '=' as the octal escape \075.
        String sessionIdHashed = QUtil.getSha256Hash(sessionID.replace("\\075", "="));


        // Runs again on each call until start succeeds.
        ZenteroClient.initialize(ZENTERO_API_KEY, sessionIdHashed, Quora.context);

        try {
            ZenteroClient.start();
            hasInitialized = true;
        } catch (ZenteroClientException e) {
            QLog.e(TAG, e.getMessage(), e);
        }
    }
}
