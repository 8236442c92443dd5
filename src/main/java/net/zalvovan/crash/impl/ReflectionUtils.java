/*
 * Reflection helpers that look up a class's own declared fields and methods, make them accessible,
 * and read field values, returning null instead of throwing when a lookup or read fails.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class ReflectionUtils {
    static Object getFieldValue(Field field, Object targetObject) {
        if(field == null) {
            return null;
        }

        // A failed read is logged and yields null, which callers cannot tell apart from a field
        // that really holds null.
        field.setAccessible(true);
        Object value = null;
        try {
            value = field.get(targetObject);
        }catch (IllegalAccessException | IllegalArgumentException e) {
            CrashLog.error("IllegalAccessException Occurred ReflectionUtils.getObjectByFiled. Error Message : " + e.getMessage());
        }
        return value;
    }

    static Field findFieldByType(Class<?> objectClass, Class<?> type) {
        Field foundField = null;
        // Only fields declared on this class are searched, and the first whose type equals the
        // given type or is a subtype of it wins; a field typed Object never matches a request for
        // String.
        for (Field field : objectClass.getDeclaredFields()) {
            if (type.isAssignableFrom(field.getType())) {
                foundField = field;
                break;
            }
        }

        if(foundField != null) {
            foundField.setAccessible(true);
        }

        return foundField;
    }

    static Method findMethod(Class<?> objectClass, String methodName, Class<?> ... params) {
        Method foundMethod = null;
        if(objectClass == null || TextUtils.isEmpty(methodName)) {
            return foundMethod;
        }

        // A null params array picks the first declared method with that name, whatever its
        // parameters, so overloads are ambiguous; calling with no varargs passes an empty array
        // instead, which looks up the exact no-argument method.
        if(params == null) {
            for (Method method : objectClass.getDeclaredMethods()) {
                if (method.getName().equals(methodName)) {
                    method.setAccessible(true);
                    foundMethod = method;
                    break;
                }
            }
        } else {
            try {
                foundMethod = objectClass.getDeclaredMethod(methodName, params);
            }catch (NoSuchMethodException e) {
                CrashLog.error("NoSuchMethodException Occurred ReflectionUtils.getMethod. Error Message : " + e.getMessage());
            }

            if(foundMethod != null) {
                foundMethod.setAccessible(true);
            }
        }

        return foundMethod;
    }

    static boolean isComponentEnabled(ComponentBase compoent) {
        return compoent != null && compoent.isEnabled();
    }
}
