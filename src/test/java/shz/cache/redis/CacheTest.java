/*
 * Exercises RedisCache's execute path against an in-memory subclass: run looks up a Repo method by
 * name and hands it to execute with a loader lambda that counts its calls, and MapCache records
 * what execute asks of the cache. Keys come from the method's annotation plus its @CacheKey and
 * @HashKey arguments. The stored values, the null markers and the in-progress markers are all
 * keyed by nullKey. The assertions pin down hits, misses, empty results, deletes, loader failures
 * and loads already in progress.
 */
package shz.cache.redis;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import shz.PRException;
import shz.cache.CacheKey;
import shz.cache.CacheParam;

public class CacheTest {

    /**
     * Each method is reached only through reflection in run. The unannotated third parameter of
     * name shows that an argument without a key annotation does not change the cache key.
     */
    interface Repo {
        @RedisCacheable(operate = Jco.GET, key = "user")
        String name(@CacheKey String tenant, @HashKey Integer id, String ignored);

        @RedisCacheable(operate = Jco.GET, key = "tags", timeout = 10, unit = TimeUnit.MILLISECONDS)
        List<String> tags(@CacheKey String tenant, @HashKey Integer id);

        @RedisCacheable(operate = Jco.DEL, key = "user")
        void remove(@CacheKey String tenant);
    }

    static class MapCache extends RedisCache {
        final Map<String, Object> store = new HashMap<>();
        /**
         * nulls holds keys whose loaded result was empty. loading holds keys with a load in
         * progress, and setPossibleNull reports false when the key is already there.
         */
        final Set<String> nulls = new HashSet<>(), loading = new HashSet<>();
        final List<String> after = new ArrayList<>();

        @Override
        protected boolean isNull(CacheParam param) {
            return nulls.contains(param.nullKey());
        }

        @Override
        protected Object get(CacheParam param) {
            return store.get(param.nullKey());
        }

        @Override
        protected boolean setPossibleNull(CacheParam param) {
            return loading.add(param.nullKey());
        }

        @Override
        protected void removePossibleNull(CacheParam param) {
            loading.remove(param.nullKey());
        }

        @Override
        protected void setNull(CacheParam param) {
            nulls.add(param.nullKey());
        }

        @Override
        protected void after(CacheParam param, Object response) {
            // The cast assumes execute passes a RedisCacheParam. Each record reads operate, key,
            // hash key and response, so "GET user:t2 8 Bob" means key user:t2 with hash key 8.
            after.add(param.operate() + " " + param.key() + " " + ((RedisCacheParam) param).hashKey() + " " + response);
            if (response != null) store.put(param.nullKey(), response);
        }
    }

    private final MapCache cache = new MapCache();
    private int calls;

    /**
     * Returns whatever execute returns. When value is a RuntimeException the loader throws it, to
     * act as a failing source. An unknown name ends in IllegalArgumentException.
     */
    private Object run(String name, Object value, Object... args) {
        for (Method m : Repo.class.getMethods()) {
            if (m.getName().equals(name)) return cache.execute(m, args, a -> {
                calls++;
                if (value instanceof RuntimeException) throw (RuntimeException) value;
                return value;
            });
        }
        throw new IllegalArgumentException(name);
    }

    @Test
    public void hitMissNullAndDelete() {
        cache.store.put("user:t1:7", "Ann");
        // The nullKey for tenant t1 and id 7 is "user:t1:7", so the stored value is served and the
        // loader is never called.
        assertEquals("Ann", run("name", "Eve", "t1", 7, "x"));
        assertEquals(0, calls);
        assertEquals("Bob", run("name", "Bob", "t2", 8, "x"));
        assertEquals(Collections.singletonList("GET user:t2 8 Bob"), cache.after);
        assertEquals("Bob", run("name", "Eve", "t2", 8, "y"));
        assertEquals(1, calls);
        assertTrue(cache.loading.isEmpty());

        // An empty list counts as a null result and is marked in nulls. The next call returns
        // Collections.emptyList() without loading, so calls stays at 2.
        assertEquals(Collections.emptyList(), run("tags", new ArrayList<String>(), "t3", 9));
        assertEquals(Collections.singleton("tags:t3:9"), cache.nulls);
        assertSame(Collections.emptyList(), run("tags", Arrays.asList("x"), "t3", 9));
        assertEquals(2, calls);

        cache.after.clear();
        assertNull(run("remove", null, "t1"));
        assertEquals(3, calls);
        // A delete still runs the loader. The hash key part of the record is blank, which leaves
        // two spaces.
        assertEquals(Collections.singletonList("DEL user:t1  null"), cache.after);
    }

    @Test
    public void failingOrBusyLoads() {
        // The loader's IllegalStateException comes back wrapped as PRException, after still sees a
        // null response, and the in-progress marker is cleared.
        assertThrows(PRException.class, () -> run("tags", new IllegalStateException("down"), "t", 1));
        assertEquals(Collections.singletonList("GET tags:t 1 null"), cache.after);
        assertTrue(cache.loading.isEmpty());
        // Pre-marking the key makes setPossibleNull fail, so execute returns the empty list
        // without loading, and calls stays at 1 from the failed load.
        cache.loading.add("tags:t:2");
        assertSame(Collections.emptyList(), run("tags", Arrays.asList("x"), "t", 2));
        assertEquals(1, calls);
    }
}
