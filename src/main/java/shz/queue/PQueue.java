package shz.queue;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * 优先队列，按比较器最小者先出
 */
public final class PQueue<E> {
    private final PriorityQueue<E> queue;

    private PQueue(Comparator<? super E> comparator) {
        this.queue = new PriorityQueue<>(comparator);
    }

    public static <E> PQueue<E> of(Comparator<? super E> comparator) {
        return new PQueue<>(comparator);
    }

    public boolean offer(E e) {
        return queue.offer(e);
    }

    public E poll() {
        return queue.poll();
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }
}
