/*
 * Builds objects by reflection from a class. Any failure is wrapped in an IllegalArgumentException
 * that carries the cause.
 */
package cn.m4399.operate;

import java.lang.reflect.Constructor;

public final class InstanceFactory {
    /**
     * Creates an instance through the no-argument constructor, also a non-public one.
     */
    public static <T> T create(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            // This lets a private constructor be called; without it, newInstance would throw
            // IllegalAccessException.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot create " + clazz, e);
        }
    }
}
