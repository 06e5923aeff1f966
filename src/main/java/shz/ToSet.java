/*
 * Collects streams into HashSets that can be modified afterwards.
 */
package shz;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 收集为可变集合
 */
public final class ToSet {
    private ToSet() {
        throw new IllegalStateException();
    }

    public static <T> Set<T> collect(Stream<? extends T> stream) {
        return stream.collect(Collectors.toCollection(HashSet::new));
    }

    public static <T> Set<T> explicitCollect(Stream<? extends T> stream, int size) {
        // Reuses ToMap.capacity, so 100 expected elements start at capacity 134 and fit without
        // rehashing.
        return stream.collect(Collectors.toCollection(() -> new HashSet<>(ToMap.capacity(size))));
    }
}
