/*
 * Constant holder that cannot be instantiated.
 */
package shz.constant;

/**
 * 数组常量
 */
public final class ArrayConstant {
    private ArrayConstant() {
        throw new IllegalStateException();
    }

    /**
     * A zero-length array has no slots to change, so one shared instance avoids allocating a new
     * empty array each time.
     */
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
}
