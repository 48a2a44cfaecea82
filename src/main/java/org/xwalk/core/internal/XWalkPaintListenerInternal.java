package org.xwalk.core.internal;

@XWalkAPI(createExternally = true)
public abstract class XWalkPaintListenerInternal {
    // Defines a interface to receive notifications about events on the
    // XWalk view.

    /**
     * Default empty constructor.
     */
    @XWalkAPI
    public XWalkPaintListenerInternal() {
    }

    /**
     * The default does nothing unless a subclass overrides it.
     */
    @XWalkAPI
    public void onPaintFrame() {
    }
}
