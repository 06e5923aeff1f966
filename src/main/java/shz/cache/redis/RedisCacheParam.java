/*
 * Adds a database index and a hash key to CacheParam. The constructor accepts only a Jco
 * operation, not any CacheOperate.
 */
package shz.cache.redis;

import java.util.concurrent.TimeUnit;

import shz.cache.CacheParam;

/**
 * redis缓存参数
 */
public class RedisCacheParam extends CacheParam {
    protected final int db;
    protected final String hashKey;

    public RedisCacheParam(Jco operate, String key, int db, long time, TimeUnit unit, String[] regexes, String hashKey) {
        super(operate, key, time, unit, regexes);
        this.db = db;
        this.hashKey = hashKey;
    }

    public final int db() {
        return db;
    }

    public final String hashKey() {
        return hashKey;
    }
}
