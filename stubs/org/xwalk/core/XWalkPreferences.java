// Stand-in for Crosswalk's XWalkPreferences (not on Maven Central): keeps the boolean preferences it is set.
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public final class XWalkPreferences {
    public static final String REMOTE_DEBUGGING = "remote-debugging";
    private static final Map<String, Boolean> values = new HashMap<>();

    private XWalkPreferences() {
    }

    public static synchronized void setValue(String key, boolean enabled) {
        values.put(key, enabled);
    }

}
