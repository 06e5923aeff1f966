package shz.compute;

import shz.enums.NameCodeEnum;

/**
 * 计算枚举
 *
 */
public interface ComputeEnum<T, D extends ComputeDetail<T, D>> extends NameCodeEnum<String> {

    /**
     * 计算
     *
     * @param detail
     *        计算参数
     * @return 计算结果
     */
    T compute(D detail);
}
