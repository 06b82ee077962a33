// Stand-in for ActiveAndroid (com.activeandroid.util.ReflectionUtils), which no registry here serves.
package com.activeandroid.util;

import java.lang.reflect.Field;

/**
 * Reflection helpers.
 */
public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /**
     * Reads a field that the given class declares, whatever its visibility, from the given object.
     *
     * @return the field's value, or null when the object is null or the field can't be read
     */
    public static Object getPrivateField(Class<?> type, Object object, String name) {
        if (object == null) {
            return null;
        }
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
