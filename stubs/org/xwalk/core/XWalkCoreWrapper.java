// Stand-in for Crosswalk's org.xwalk.core.XWalkCoreWrapper (org.xwalk:xwalk_core_library, not served):
// the app side's handle on the Crosswalk core. In embedded mode the core's bridge classes
// (org.xwalk.core.internal) ship in the app, so they are loaded by this class's own class loader.
// Objects made before the core is up are kept, and their reflectionInit runs once it is.
package org.xwalk.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class XWalkCoreWrapper {
    private static final String TAG = "XWalkLib";
    private static final String BRIDGE_PACKAGE = "org.xwalk.core.internal.";

    private static XWalkCoreWrapper instance;
    private static final List<Object> reservedObjects = new ArrayList<>();

    private final ClassLoader bridgeLoader;

    private XWalkCoreWrapper(ClassLoader bridgeLoader) {
        this.bridgeLoader = bridgeLoader;
    }

    public static synchronized XWalkCoreWrapper getInstance() {
        return instance;
    }

    public static synchronized void initEmbeddedMode() {
        if (instance != null) return;
        instance = new XWalkCoreWrapper(XWalkCoreWrapper.class.getClassLoader());
        for (Object object : reservedObjects) new ReflectMethod(object, "reflectionInit").invoke();
        reservedObjects.clear();
    }

    public static synchronized void reserveReflectObject(Object object) {
        reservedObjects.add(object);
    }

    public Class<?> getBridgeClass(String name) {
        try {
            return bridgeLoader.loadClass(BRIDGE_PACKAGE + name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The bridge of a wrapper object, from its getBridge(). */
    public Object getBridgeObject(Object object) {
        return new ReflectMethod(object, "getBridge").invoke();
    }

    public void handleRuntimeError(RuntimeException e) {
        Log.e(TAG, "This API is incompatible with the Crosswalk runtime library", e);
    }
}
