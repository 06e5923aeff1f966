package shz.cache;

/**
 * 缓存操作
 */
public interface CacheOperate {
}
