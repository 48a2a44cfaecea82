// Stand-in for Crosswalk's org.xwalk.core.ReflectConstructor (org.xwalk:xwalk_core_library, not served):
// the public constructor of a class with the given parameter types, looked up and called by reflection.
// Without the class or such a constructor, newInstance throws UnsupportedOperationException.
package org.xwalk.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ReflectConstructor {
    private Constructor<?> constructor;

    public ReflectConstructor(Class<?> clazz, Class<?>... parameterTypes) {
        if (clazz == null) return;
        try {
            constructor = clazz.getConstructor(parameterTypes);
        } catch (NoSuchMethodException e) {
            // stays unsupported
        }
    }

    public Object newInstance(Object... args) {
        if (constructor == null) throw new UnsupportedOperationException("no such constructor");
        try {
            return constructor.newInstance(args);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new UnsupportedOperationException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        }
    }
}
