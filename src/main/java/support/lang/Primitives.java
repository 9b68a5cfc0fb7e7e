/*
 * Maps the nine primitive class objects, including void, to their wrapper classes in a fixed table
 * built once when the class loads. isPrimitive checks whether a type is in the table, and wrap
 * looks a class up in it and returns the class itself when it has no entry.
 */
package support.lang;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class Primitives {
    private static final Map<Class<?>, Class<?>> PRIMITIVE_TO_WRAPPER;

    public static boolean isPrimitive(Type type) {
        // Any Type that is not one of the nine primitive Class keys, such as a parameterized type
        // or a wrapper class, gives false.
        return Primitives.PRIMITIVE_TO_WRAPPER.containsKey(type);
    }

    public static <T> Class<T> wrap(Class<T> type) {
        // A null type throws; int.class yields Integer.class, while String.class or Integer.class
        // come back unchanged.
        Objects.requireNonNull(type);
        Class<T> wrapped = (Class<T>) Primitives.PRIMITIVE_TO_WRAPPER.get(type);
        wrapped = wrapped == null ? type : wrapped;
        return wrapped;
    }

    static {
        HashMap<Class<?>, Class<?>> primToWrap = new HashMap(16);
        HashMap wrapToPrim = new HashMap(16);
        add(primToWrap, wrapToPrim, Boolean.TYPE, Boolean.class);
        add(primToWrap, wrapToPrim, Byte.TYPE, Byte.class);
        add(primToWrap, wrapToPrim, Character.TYPE, Character.class);
        add(primToWrap, wrapToPrim, Double.TYPE, Double.class);
        add(primToWrap, wrapToPrim, Float.TYPE, Float.class);
        add(primToWrap, wrapToPrim, Integer.TYPE, Integer.class);
        add(primToWrap, wrapToPrim, Long.TYPE, Long.class);
        add(primToWrap, wrapToPrim, Short.TYPE, Short.class);
        add(primToWrap, wrapToPrim, Void.TYPE, Void.class);
        PRIMITIVE_TO_WRAPPER = Collections.unmodifiableMap(primToWrap);
        // The reverse view is built but not kept.
        Collections.unmodifiableMap(wrapToPrim);
    }

    private static void add(Map forward, Map backward, Class key, Class value) {
        // Each pair is stored in both directions, from primitive to wrapper and from wrapper to
        // primitive.
        forward.put(key, value);
        backward.put(value, key);
    }
}
