/*
 * Makes an implementing type's code its name(), so enums use their constant name.
 */
package shz.enums;

public interface NameCodeEnum<V> extends IEnum<String,V> {
    @Override
    default String getCode() {
        return name();
    }
}
