/*
 * Public-side wrapper that forwards paint-frame callbacks across a reflection boundary to a bridge
 * object in the core. The constructor builds the bridge reflectively, passing itself as the last
 * constructor argument, and then points its paint method at the bridge's onPaintFrameSuper. A
 * reflective call that throws UnsupportedOperationException is turned into an assertion failure or
 * passed to the core wrapper for handling.
 */
package org.xwalk.core;

import java.util.ArrayList;

import junit.framework.Assert;

public class XWalkPaintListener {

    private Object bridge;
    private ReflectMethod postWrapperMethod;
    private ReflectMethod onPaintFrameMethod;
    private XWalkCoreWrapper coreWrapper;
    private ArrayList<Object> constructorTypes;
    private ArrayList<Object> constructorParams;

    protected Object getBridge() {
        return bridge;
    }

    public XWalkPaintListener() {
        // Created without a target; reflectionInit binds it once the bridge exists, and the two
        // lists must be allocated first because reflectionInit reads and appends to them.
        onPaintFrameMethod = new ReflectMethod(
            null, "onPaintFrame");
        constructorTypes = new ArrayList<Object>();
        constructorParams = new ArrayList<Object>();
        reflectionInit();
    }

    public void onPaintFrame() {
        try {
            onPaintFrameMethod.invoke();
        } catch (UnsupportedOperationException e) {
            // Without a core wrapper the failure cannot be reported to the runtime, so it becomes
            // an assertion failure.
            if (coreWrapper == null) {
                Assert.fail("Cannot call this method before xwalk is ready");
            } else {
                coreWrapper.handleRuntimeError(e);
            }
        }
    }

    void reflectionInit() {
        XWalkCoreWrapper.initEmbeddedMode();
        coreWrapper = XWalkCoreWrapper.getInstance();
        if (coreWrapper == null) {
            coreWrapper.reserveReflectObject(this);
            return;
        }

        // One extra slot holds the trailing Object parameter that receives this wrapper; with no
        // constructor types, as here, the array has length 1 and the bridge constructor is looked
        // up as taking a single Object.
        Class<?> parameterTypes[] = new Class<?>[constructorTypes.size() + 1];
        for (int i = 0; i < constructorTypes.size(); i++) {
            Object type = constructorTypes.get(i);
            if (type instanceof String) {
                String typeString = (String) type;
                parameterTypes[i] = coreWrapper.getBridgeClass(typeString);
                // XWalkView* has to be converted.
                Object param = constructorParams.get(i);
                constructorParams.set(i, coreWrapper.getBridgeObject(param));
            } else if (type instanceof Class) {
                 parameterTypes[i] = (Class<?>) type;
            } else {
                assert(false);
            }
        }
        parameterTypes[parameterTypes.length - 1] = Object.class;
        // Appended last to match the trailing Object slot, which gives the bridge its reference
        // back to this wrapper.
        constructorParams.add(this);

        ReflectConstructor constructor = new ReflectConstructor(
                coreWrapper.getBridgeClass("XWalkPaintListenerBridge"), parameterTypes);
        try {
            bridge = constructor.newInstance(constructorParams.toArray());
        } catch (UnsupportedOperationException e) {
            // If the bridge cannot be built, bridge stays null and onPaintFrameMethod is never
            // bound.
            return;
        }

        if (postWrapperMethod != null) postWrapperMethod.invoke();
        // Binds to onPaintFrameSuper rather than onPaintFrame, because the bridge's onPaintFrame
        // calls back into this wrapper and would otherwise loop.
        onPaintFrameMethod.init(
                bridge, null, "onPaintFrameSuper");
    }
}
