/*
 * Collects streams into ArrayList, so the returned list can always be modified, unlike what
 * Collectors.toList promises.
 */
package shz;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 收集为可变列表
 */
public final class ToList {
    private ToList() {
        throw new IllegalStateException();
    }

    public static <T> List<T> collect(Stream<? extends T> stream) {
        return stream.collect(Collectors.toCollection(ArrayList::new));
    }

    public static <T> List<T> explicitCollect(Stream<? extends T> stream, int size) {
        // size only sets the starting capacity, and more elements still fit. A negative size
        // throws IllegalArgumentException.
        return stream.collect(Collectors.toCollection(() -> new ArrayList<>(size)));
    }
}
