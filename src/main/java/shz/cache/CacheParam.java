/*
 * Holds the settings for one cache call: operation, key, expiry time and unit, and regexes for the
 * key, plus a null key that can be changed after construction.
 */
package shz.cache;

import java.util.concurrent.TimeUnit;

/**
 * 缓存参数
 */
public class CacheParam {
    protected final CacheOperate operate;
    protected final String key;
    protected final long time;
    protected final TimeUnit unit;
    protected final String[] regexes;
    /**
     * The only non-final field; it stays null until nullKey(String) sets it.
     */
    protected String nullKey;

    /**
     * regexes is stored as given, and regexes() returns that same array, so changes to it are seen
     * through this object.
     */
    public CacheParam(CacheOperate operate, String key, long time, TimeUnit unit, String[] regexes) {
        this.operate = operate;
        this.key = key;
        this.time = time;
        this.unit = unit;
        this.regexes = regexes;
    }

    public final CacheOperate operate() {
        return operate;
    }

    public final String key() {
        return key;
    }

    public final long time() {
        return time;
    }

    public final TimeUnit unit() {
        return unit;
    }

    public final String[] regexes() {
        return regexes;
    }

    public final String nullKey() {
        return nullKey;
    }

    public final void nullKey(String nullKey) {
        this.nullKey = nullKey;
    }
}
