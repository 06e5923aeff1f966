/*
 * Single static type check built on MethodType, which swaps a primitive target for its wrapper
 * before comparing.
 */
package shz;

import java.lang.invoke.MethodType;

/**
 * 访问工具
 */
public final class AccessibleHelp {
    private AccessibleHelp() {
        throw new IllegalStateException();
    }

    /**
     * @return from的值可作为to返回（包装类对应其基本类型）
     */
    public static boolean canCast(Class<?> from, Class<?> to) {
        // Only the target is wrapped, so canCast(Integer.class, int.class) is true and
        // canCast(int.class, Integer.class) is false.
        return MethodType.methodType(to).wrap().returnType().isAssignableFrom(from);
    }
}
