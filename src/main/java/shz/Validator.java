/*
 * Checks that tolerate null: blank text, empty collections and arrays, a guard that throws, and an
 * empty value for a given type. Each nonX method is the negation of its isX counterpart.
 */
package shz;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shz.msg.ServerFailure;

/**
 * 校验工具
 */
public final class Validator {
    private Validator() {
        throw new IllegalStateException();
    }

    public static boolean isBlank(CharSequence cs) {
        if (cs == null)
            return true;
        // Character.isWhitespace decides, so an empty string is blank. A no-break space (U+00A0)
        // is not whitespace and makes the text non-blank.
        for (int i = 0; i < cs.length(); i++)
            if (!Character.isWhitespace(cs.charAt(i)))
                return false;
        return true;
    }

    public static boolean nonBlank(CharSequence cs) {
        return !isBlank(cs);
    }

    /**
     * null、空集合或全部元素为空白时为true
     */
    public static boolean isBlank(Collection<? extends CharSequence> c) {
        // A collection holding only null elements is blank too, because isBlank(null) is true.
        return isEmpty(c) || c.stream().allMatch(Validator::isBlank);
    }

    public static boolean nonBlank(Collection<? extends CharSequence> c) {
        return !isBlank(c);
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean nonEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    /**
     * Object[] does not match primitive arrays, hence the separate byte[] overload.
     */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean nonEmpty(Object[] array) {
        return !isEmpty(array);
    }

    public static boolean isEmpty(byte[] array) {
        return array == null || array.length == 0;
    }

    /**
     * 条件成立时抛出异常
     */
    public static void requireNon(boolean condition) {
        ServerFailure.IllegalArgumentException.requireNon(condition);
    }

    public static void requireNonEmpty(Object[] array) {
        // Fails for a null or zero-length array.
        requireNon(isEmpty(array));
    }

    /**
     * 类型的空值：基本类型为0或false，List、Set、Map为空集合，其它为null
     */
    public static Object empty(Class<?> type) {
        if (type.isPrimitive())
            return type == void.class ? null : Array.get(Array.newInstance(type, 1), 0);
        // Classes are compared exactly, so ArrayList.class or Collection.class fall through to
        // null.
        if (type == List.class)
            return Collections.emptyList();
        if (type == Set.class)
            return Collections.emptySet();
        if (type == Map.class)
            return Collections.emptyMap();
        return null;
    }
}
