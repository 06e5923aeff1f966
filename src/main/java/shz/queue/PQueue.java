/*
 * Unsorted list used as a priority queue: offer appends and poll scans every element for the
 * comparator's minimum, so queued elements may change.
 */
package shz.queue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 优先队列，出队时按比较器取最小者（入队后元素可变）
 */
public final class PQueue<E> {
    private final List<E> list = new ArrayList<>();
    private final Comparator<? super E> comparator;

    private PQueue(Comparator<? super E> comparator) {
        this.comparator = comparator;
    }

    public static <E> PQueue<E> of(Comparator<? super E> comparator) {
        return new PQueue<>(comparator);
    }

    public boolean offer(E e) {
        return list.add(e);
    }

    public E poll() {
        int min = 0;
        // Only a strictly smaller element moves min, so ties go to the earliest offered; an empty
        // queue yields null.
        for (int i = 1; i < list.size(); ++i)
            if (comparator.compare(list.get(i), list.get(min)) < 0)
                min = i;
        return list.isEmpty() ? null : list.remove(min);
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }
}
