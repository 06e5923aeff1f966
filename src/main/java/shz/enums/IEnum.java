package shz.enums;

/**
 * 枚举规范
 *
 * @param <K> 编码类型
 * @param <V> 值类型
 */
public interface IEnum<K, V> {
    K getCode();

    V getValue();

    /**
     * Matches Enum.name(), so enums satisfy it without extra code.
     */
    String name();
}
