/*
 * Wraps a method annotated with RedisCacheable in a read-through Redis cache. execute builds a
 * RedisCacheParam from the annotation and from the CacheKey and HashKey arguments. For read
 * operations it checks a null marker and then the cached value before calling the method. A
 * possible-null marker works as a claim: a caller that cannot set it waits for the timeout and
 * then looks again. After the call, after runs, an empty result is recorded with setNull, and the
 * claim is released.
 */
package shz.cache.redis;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

import shz.PRException;
import shz.Validator;
import shz.cache.Cache;
import shz.cache.CacheKey;
import shz.cache.CacheManager;
import shz.cache.CacheOperate;
import shz.cache.CacheParam;

/**
 * 控制redis的缓存管理器
 * <p>
 * 控制方法：使用{@link RedisCacheable @RedisCacheable}标记需要控制的方法
 *
 */
public abstract class RedisCache extends CacheManager {
    public RedisCache() {
    }

    /**
     * Only GET, HGET, LRANGE and SMEMBERS count as selects that execute answers from the cache.
     * DEL and HDEL return false and skip the lookup. Any other Jco value throws, and an operate
     * that is not a Jco fails the cast.
     */
    @Override
    protected boolean isSelect(CacheOperate operate) {
        switch ((Jco) operate) {
            case DEL:
            case HDEL:
                return false;
            case GET:
            case HGET:
            case LRANGE:
            case SMEMBERS:
                return true;
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    protected final String getNullKey(CacheParam param) {
        // The null marker joins the cache key and the hash key with a colon, so key "user:1" with
        // hash key "name" gives "user:1:name" and each hash field gets its own marker.
        return param.key() + ':' + ((RedisCacheParam) param).hashKey;
    }

    /**
     * 使用还存使用该方法的处理
     *
     * @param method 方法
     * @param args   方法参数
     * @param func   方法
     * @return 方法返回值
     */
    public final Object execute(Method method, Object[] args, Function<Object[], Object> func) {
        RedisCacheable cacheable = method.getAnnotation(RedisCacheable.class);
        // Methods without RedisCacheable skip caching and run func directly.
        if (cacheable == null) {
            return func.apply(args);
        }

        // 缓存操作
        Jco operate = cacheable.operate();
        // 获取修饰的方法的参数名
        Parameter[] parameters = method.getParameters();
        // 创建键
        String key = Cache.generateKey(cacheable.key(), args, parameters, CacheKey.class, CacheKey::keys);
        // The main key combines the annotation key with the CacheKey-annotated arguments, while
        // the hash key uses an empty prefix and only the HashKey-annotated arguments.
        RedisCacheParam cacheParam = new RedisCacheParam(operate, key, cacheable.db(), cacheable.time(),
            cacheable.unit(), cacheable.regexes(),
            Cache.generateKey("", args, parameters, HashKey.class, HashKey::keys));
        Class<?> returnType = method.getReturnType();
        // possible records whether this call set the possible-null claim, and returned records
        // whether func completed; the finally block relies on both.
        boolean possible = false;
        boolean returned = false;
        Object response = null;
        if (isSelect(operate)) {
            if (notMatch(cacheParam)) {
                // 参数无效
                return Validator.empty(returnType);
            }
            // The null key must be set before isNull, setPossibleNull, setNull and
            // removePossibleNull, which read it from cacheParam.
            cacheParam.nullKey(getNullKey(cacheParam));
            // 查询是否不存在相关数据
            if (isNull(cacheParam)) {
                return Validator.empty(returnType);
            }

            // 获取当前值
            response = get(cacheParam);
            if (!responseIsEmpty(response)) {
                // 命中返回
                return response;
            }

            // 添加使用可能空，防止快速查询
            if (!(possible = setPossibleNull(cacheParam))) {
                // The latch is never counted down, so await just pauses for cacheable.timeout() in
                // cacheable.unit(); an interrupt ends the wait early and restores the interrupt
                // flag.
                CountDownLatch latch = new CountDownLatch(1);
                try {
                    latch.await(cacheable.timeout(), cacheable.unit());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // 查询是否不存在相关数据
                if (isNull(cacheParam)) {
                    return Validator.empty(returnType);
                }

                // 获取当前值
                response = get(cacheParam);
                if (!responseIsEmpty(response)) {
                    // 命中返回
                    return response;
                }

                // 添加使用可能空，防止快速查询
                if (!(possible = setPossibleNull(cacheParam))) {
                    // If the claim still cannot be taken after waiting, the call returns an empty
                    // value and does not call func.
                    return Validator.empty(returnType);
                }
            }
        }

        try {
            // 未查询时和未命中时处理
            response = func.apply(args);
            returned = true;
            return response;
        } catch (Throwable t) {
            throw PRException.of(t);
        } finally {
            try {
                // after runs for every operation, including DEL and HDEL; if func threw, response
                // still holds the last cache read, or null when no read happened.
                after(cacheParam, response);
            } finally {
                // The nested finally blocks release the claim even if after or setNull throws.
                if (possible) {
                    try {
                        // Only a normal return with an empty value writes the null marker; a
                        // failed call just drops the claim, so the next caller runs func again.
                        if (returned && responseIsEmpty(response)) {
                            // 对返回值为空时进行简单标注，防止快速查询
                            setNull(cacheParam);
                        }
                    } finally {
                        // 移除使用可能空，防止快速查询
                        removePossibleNull(cacheParam);
                    }
                }
            }
        }
    }
}
