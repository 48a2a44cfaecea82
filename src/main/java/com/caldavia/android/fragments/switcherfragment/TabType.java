/*
 * Maps tab names to tab types: an empty name gives MAIN, a known name gives its constant, and an
 * unknown one forces a crash report.
 */
package com.caldavia.android.fragments.switcherfragment;

import com.caldavia.android.debugging.QCrash;

import java.util.Locale;

public enum TabType {
    NONE("none"),
    MAIN("main"),
    TOPIC("topic"),
    SPACE("space"),
    USER("user");

    private String mName;

    TabType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public static TabType getTabTypeFromName(String name) {
        // name must be non-null, since isEmpty is called on it directly.
        if (name.isEmpty()) {
            // An empty name means the main tab
            return TabType.MAIN;
        }
        for (TabType tt : TabType.values()) {
            if (tt.mName.equals(name)) {
                return tt;
            }
        }
        QCrash.forceCrash(String.format(Locale.US, "TabType: invalid tab type [%s]", name));
        // Reached only if forceCrash returns.
        return TabType.NONE;
    }
}
