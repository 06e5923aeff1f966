/*
 * Runtime-readable method annotation carrying the settings for one cache operation: operation, key
 * prefix, database, expiry, key regexes and a wait timeout.
 */
package shz.cache.redis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * 标记由{@link RedisCache}控制缓存的方法
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RedisCacheable {
    /**
     * 缓存操作
     */
    Jco operate();

    /**
     * 键前缀
     */
    String key();

    /**
     * Database index, 0 unless set.
     */
    int db() default 0;

    /**
     * 缓存时长
     */
    long time() default 0;

    TimeUnit unit() default TimeUnit.SECONDS;

    /**
     * 键须满足的正则
     */
    String[] regexes() default {};

    /**
     * 其它调用者等待的时长
     */
    long timeout() default 1;
}
