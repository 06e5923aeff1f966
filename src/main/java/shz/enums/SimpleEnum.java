/*
 * For enums with name-based codes that carry no separate value: getValue returns null.
 */
package shz.enums;

/**
 * 不需要@getValue标注的简单枚举
 */
public interface SimpleEnum extends NameCodeEnum<String>{
    @Override
    default String getValue() {
        return null;
    }
}
