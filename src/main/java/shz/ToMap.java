/*
 * Creates HashMaps sized for an expected count and collects streams into HashMaps; ToSet reuses
 * the same capacity rule.
 */
package shz;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * 收集为可变映射
 */
public final class ToMap {
    private final int size;

    private ToMap(int size) {
        this.size = size;
    }

    /**
     * @param size 预计元素个数
     */
    public static ToMap get(int size) {
        return new ToMap(size);
    }

    /**
     * @return 按预计元素个数初始化的空映射
     */
    public <K, V> Map<K, V> build() {
        return new HashMap<>(capacity(size));
    }

    static int capacity(int size) {
        // Dividing by the 0.75 load factor lets size entries fit without a resize, with 16 as the
        // floor. Size 100 gives 134; size 5 gives 16.
        return Math.max((int) (size / 0.75f) + 1, 16);
    }

    /**
     * 重复键以后者为准，允许null值
     */
    public static <T, K, V> Map<K, V> collect(Stream<? extends T> stream, Function<? super T, ? extends K> keyMapper, Function<? super T, ? extends V> valueMapper) {
        // put is used instead of Collectors.toMap, which rejects null values and throws on
        // duplicate keys. Map::putAll merges partial maps in parallel streams.
        return stream.collect(HashMap::new, (m, t) -> m.put(keyMapper.apply(t), valueMapper.apply(t)), Map::putAll);
    }
}
