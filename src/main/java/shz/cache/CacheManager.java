/*
 * Abstract base for cache handling. Subclasses supply the storage side: reading values, null
 * markers, the possible-null marker that picks which caller runs the method, and the write or
 * delete after the call. Two concrete checks decide whether a key fails its regexes and whether a
 * method result counts as empty.
 */
package shz.cache;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import shz.RegexHelp;
import shz.Validator;

/**
 * 缓存管理器，存储由子类实现
 */
public abstract class CacheManager {

    /**
     * @return 是否查询操作
     */
    protected abstract boolean isSelect(CacheOperate operate);

    /**
     * @return 标注空值的键
     */
    protected abstract String getNullKey(CacheParam param);

    /**
     * @return 键不满足任一正则
     */
    protected boolean notMatch(CacheParam param) {
        // Null regexes mean no restriction; otherwise one regex with no match in the key is
        // enough. An empty array gives false, since anyMatch over nothing is false. Partial
        // matches count, as isMatch uses find.
        return param.regexes() != null && Arrays.stream(param.regexes()).anyMatch(r -> !RegexHelp.isMatch(param.key(), r));
    }

    /**
     * @return null、空集合、空映射、空数组或空白文本
     */
    protected boolean responseIsEmpty(Object response) {
        // Checks run in this order: null, Collection, Map, array, text. Any other object, such as
        // the number 0, counts as not empty.
        if (response == null)
            return true;
        if (response instanceof Collection)
            return ((Collection<?>) response).isEmpty();
        if (response instanceof Map)
            return ((Map<?, ?>) response).isEmpty();
        // Array.getLength also works on primitive arrays, so an empty int[] counts as empty.
        if (response.getClass().isArray())
            return Array.getLength(response) == 0;
        return response instanceof CharSequence && Validator.isBlank((CharSequence) response);
    }

    /**
     * @return 已标注为空值
     */
    protected abstract boolean isNull(CacheParam param);

    /**
     * @return 缓存值
     */
    protected abstract Object get(CacheParam param);

    /**
     * 标注可能空
     *
     * @return 成功时由当前调用者执行方法
     */
    protected abstract boolean setPossibleNull(CacheParam param);

    protected abstract void removePossibleNull(CacheParam param);

    /**
     * 标注空值
     */
    protected abstract void setNull(CacheParam param);

    /**
     * 方法执行之后的处理，如写入或删除缓存
     */
    protected abstract void after(CacheParam param, Object response);
}
