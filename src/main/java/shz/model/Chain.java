package shz.model;

import shz.linked.LDNode;

/**
 * 链式结构:
 *  <p></p>是为组织执行逻辑提供的一块模板
 *  <p></p>是一种责任链模式
 *  使用:
 *       Chain的子类
 *       定义节点的先后顺序,并重写execute的逻辑
 *       调用doFilter或doDuty消费执行
 * @see #Chain()
 * @see #execute(Object)
 * @see #doFilter(Object)
 * @see #doDuty(Object)
 */
public class Chain<T>{

    /**
     * Links to neighbours are kept in a doubly linked node, so head and tail can be reached from
     * any member.
     */
    private final LDNode<Chain<T>> node;

    /**
     * 序列之后追加另一个序列
     * @param next 另一个序列
     * @return 另一个序列
     */
    public final Chain<T> append(Chain<T> next) {
        // Returns next, so calls can be chained to build a sequence in order.
        node.addNext(next.node);
        return next;
    }
    /**
     * 获取序列头
     * @see LDNode#prev()
     * @return 序列头节点
     */
    public final Chain<T> head() {
        if (node.prev() == null) {
            return this;
        }
        // Recursion walks back one node per call, so very long chains can overflow the stack.
        return node.prev().val.head();
    }

    /**
     * 获取序列尾
     * @see LDNode#next()
     * @return 序列尾节点
     */
    public final Chain<T> tail() {
        if (node.next() == null) {
            return this;
        }
        return node.next().val.tail();
    }

    /**
     * 过滤器类构造方法
     */
    protected Chain() {
        // Each chain member owns exactly one node that points back to itself.
        node=LDNode.of(this);
    }

    /**
     * 过滤执行<p></p>
     * @param t 内容
     * @return t
     * @see #doDuty(Object)
     */
    public T execute(T t){
        return t;
    }
    /**
     * 执行过滤器<p></p>
     * @param t 内容
     * @see #execute(Object)
     * @return t
     */
    public final T doFilter(T t){
        // Execution always starts from the head, whichever member it is called on.
        Chain<T> head = this.head();
        T execute = head.execute(t);
        while (head.node.next() != null && (head=head.node.next().val)!=null){
            // Each member receives the previous member's output, not the original input.
            execute=head.execute(execute);
        }
        return execute;
    }
    /**
     * 执行任务,任一节点返回null时终止<p></p>
     * @param t 内容
     * @see #execute(Object)
     */
    public final void doDuty(T t){
        Chain<T> head = this.head();
        T execute = head.execute(t);
        // A null result stops the chain; later members are never run.
        if (execute == null){
            return ;
        }
        while (head.node.next() != null && (head=head.node.next().val)!=null){
            execute=head.execute(execute);
            if (execute == null){
                return;
            }
        }
    }

    public static <T> Chain<T> of() {
        return new Chain<>();
    }
}
