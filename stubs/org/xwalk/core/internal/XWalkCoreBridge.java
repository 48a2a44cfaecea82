// Stand-in for Crosswalk's org.xwalk.core.internal.XWalkCoreBridge (org.xwalk:xwalk_core_library, not
// served): the core side's handle. The core is embedded in the app here, so the core bridge is there
// once the app side has brought the embedded core up (XWalkCoreWrapper.initEmbeddedMode), and not before.
package org.xwalk.core.internal;

import org.xwalk.core.XWalkCoreWrapper;

public class XWalkCoreBridge {
    private static XWalkCoreBridge instance;

    private XWalkCoreBridge() {
    }

    public static synchronized XWalkCoreBridge getInstance() {
        if (instance == null && XWalkCoreWrapper.getInstance() != null) instance = new XWalkCoreBridge();
        return instance;
    }
}
