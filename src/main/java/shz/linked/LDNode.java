/*
 * Doubly linked node; links change only through addNext, which splices a whole chain in after this
 * node.
 */
package shz.linked;

/**
 * 双向链表节点
 */
public final class LDNode<T> {
    public T val;
    private LDNode<T> prev;
    private LDNode<T> next;

    private LDNode(T val) {
        this.val = val;
    }

    public static <T> LDNode<T> of(T val) {
        return new LDNode<>(val);
    }

    /**
     * 在本节点之后插入节点及其后续节点
     */
    public void addNext(LDNode<T> node) {
        // The chain's tail takes over the old successor: A-B plus X-Y gives A-X-Y-B.
        LDNode<T> tail = node;
        while (tail.next != null)
            tail = tail.next;
        node.prev = this;
        tail.next = next;
        if (next != null)
            next.prev = tail;
        next = node;
    }

    public LDNode<T> prev() {
        return prev;
    }

    public LDNode<T> next() {
        return next;
    }
}
