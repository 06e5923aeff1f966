/*
 * Enum constants give CacheOperate a fixed set of values to switch on; they carry no data.
 */
package shz.cache.redis;

import shz.cache.CacheOperate;

/**
 * redis缓存操作
 */
public enum Jco implements CacheOperate {
    DEL, HDEL, GET, HGET, LRANGE, SMEMBERS
}
