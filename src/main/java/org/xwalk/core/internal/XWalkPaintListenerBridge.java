/*
 * Core-side counterpart that the wrapper constructs reflectively. It subclasses the internal
 * listener and sends onPaintFrame to the wrapper's method when that is bound, and otherwise to the
 * superclass's empty default.
 */
package org.xwalk.core.internal;

public class XWalkPaintListenerBridge extends XWalkPaintListenerInternal {
    private Object wrapper;
    private ReflectMethod onPaintFrameMethod;
    private XWalkCoreBridge coreBridge;

    public Object getWrapper() {
        return wrapper;
    }

    public XWalkPaintListenerBridge(Object wrapper) {
        onPaintFrameMethod = new ReflectMethod(
                null, "onPaintFrame");
        this.wrapper = wrapper;
        reflectionInit();
    }

    @Override
    public void onPaintFrame() {
        // The method stays unbound when no core bridge instance exists, and the superclass default
        // runs instead.
        if (onPaintFrameMethod.isNull()) {
            onPaintFrameSuper();
        } else {
            onPaintFrameMethod.invoke();
        }
    }

    public void onPaintFrameSuper() {
        super.onPaintFrame();
    }

    void reflectionInit() {
        coreBridge = XWalkCoreBridge.getInstance();
        if (coreBridge == null) {
            return;
        }

        // Binds to the wrapper's onPaintFrame by name, while the wrapper binds its own method to
        // onPaintFrameSuper, so the two calls do not bounce back and forth.
        onPaintFrameMethod.init(
                wrapper, null, "onPaintFrame");
    }
}
