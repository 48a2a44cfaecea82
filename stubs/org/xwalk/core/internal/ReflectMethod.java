// Stand-in for Crosswalk's org.xwalk.core.internal.ReflectMethod (org.xwalk:xwalk_core_library, not served), used on the
// core side (the bridge classes): the same reflective method as the wrapper side's org.xwalk.core.ReflectMethod,
// under the core package that the bridge classes use without an import.
package org.xwalk.core.internal;

public class ReflectMethod extends org.xwalk.core.ReflectMethod {
    public ReflectMethod(Object instance, String name, Class<?>... parameterTypes) {
        super(instance, name, parameterTypes);
    }
}
