/*
 * Reads an object's instance field values by reflection into a map from field name to text,
 * walking from its own class up through its superclasses.
 */
package shz;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * 属性工具
 */
public final class PropHelp {
    private PropHelp() {
        throw new IllegalStateException();
    }

    /**
     * 字段名对应字段值文本，含父类字段，忽略静态字段及null值
     */
    public static Map<String, String> fieldValueMap(Object obj) {
        Map<String, String> map = new HashMap<>();
        // Subclass fields are visited first, so a superclass field of the same name is skipped
        // once the subclass gave a non-null value. obj must not be null, and Object's own fields
        // are not scanned.
        for (Class<?> cls = obj.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass())
            for (Field field : cls.getDeclaredFields()) {
                // Synthetic fields, such as an inner class's reference to its outer instance, are
                // skipped.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || map.containsKey(field.getName()))
                    continue;
                field.setAccessible(true);
                try {
                    Object value = field.get(obj);
                    if (value != null)
                        map.put(field.getName(), String.valueOf(value));
                } catch (IllegalAccessException e) {
                    throw PRException.of(e);
                }
            }
        return map;
    }
}
