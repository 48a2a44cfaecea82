// Stand-in for Crosswalk's org.xwalk.core.internal.ReflectMethod (org.xwalk:xwalk_core_library, not served), used on the
// core side (the bridge classes): a method named by its name and parameter types, looked up by reflection on
// an object's class (or the class given) and its superclasses, and invoked on that object. Until it is
// bound to an object or a class it is null, and invoking it throws UnsupportedOperationException.
package org.xwalk.core.internal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectMethod {
    private Object instance;
    private Method method;

    public ReflectMethod(Object instance, String name, Class<?>... parameterTypes) {
        init(instance, null, name, parameterTypes);
    }

    public void init(Object instance, Class<?> clazz, String name, Class<?>... parameterTypes) {
        this.instance = instance;
        method = null;
        for (Class<?> c = clazz != null ? clazz : instance != null ? instance.getClass() : null;
                c != null && method == null; c = c.getSuperclass()) {
            try {
                method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
    }

    public boolean isNull() {
        return method == null;
    }

    public Object invoke(Object... args) {
        if (method == null) throw new UnsupportedOperationException("method not bound");
        try {
            return method.invoke(instance, args);
        } catch (IllegalAccessException e) {
            throw new UnsupportedOperationException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        }
    }
}
