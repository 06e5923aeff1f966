/*
 * Tree nodes keyed by a string id with a self-typed child list, plus static helpers that build a
 * forest from flat data by nested grouping, sort a forest recursively and merge two forests by id.
 * group collects the list into nested maps, one level per classifier, and mergeGroup turns each
 * map level into nodes through the caller's mappers, so node creation stays with the caller. sort
 * and merge walk children only through getChildes and setChildes, so they work for any subclass T.
 */
package shz.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import shz.ToList;
import shz.ToMap;
import shz.Validator;

/**
 * 树形结构节点
 */
public class TreeNode<T extends TreeNode<T>> {
    protected String id;
    protected List<T> childes;

    /**
     * 叶子节点数量
     *
     * @return 无子节点时为1
     */
    public final int leafCount() {
        // A node with no children counts as one leaf; otherwise the children's counts are summed
        // recursively, e.g. a root with one leaf child and one child holding two leaves gives 1 +
        // 2 = 3.
        if (Validator.isEmpty(childes))
            return 1;
        return childes.stream().map(TreeNode::leafCount).reduce(Integer::sum).orElse(0);
    }

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final List<T> getChildes() {
        return childes;
    }

    public final void setChildes(List<T> childes) {
        this.childes = childes;
    }

    @Override
    public String toString() {
        return "TreeNode{" + "id='" + id + '\'' + ", childes=" + childes + '}';
    }

    //region 分组创建树

    /**
     * 分组创建树
     *
     * @param list          原始数据列表
     * @param mapper        子节点映射（id对应）
     * @param lastMapper    末级节点映射（id对应）
     * @param lastCollector 末级分组收集器
     * @param classifiers   分组规则
     * @return 树
     * @see Collectors#groupingBy(Function)
     */
    @SuppressWarnings({"unchecked"})
    public static <E, K, T extends TreeNode<T>, R> List<T> group(List<? extends E> list, BiFunction<? super K, List<T>, ? extends T> mapper, BiFunction<? super K, ? super R, ? extends T> lastMapper, Collector<? super E, ?, ? extends R> lastCollector, Function<? super E, ? extends K>... classifiers) {
        if (Validator.isEmpty(list))
            return Collections.emptyList();
        // At least one classifier is needed, since the next line indexes classifiers.length - 1.
        Validator.requireNonEmpty(classifiers);
        // The collector is built from the innermost level outward: the last classifier groups into
        // lastCollector, and each earlier classifier wraps the previous collector, so
        // classifiers[0] becomes the top-level key. For classifiers (a, b) this gives
        // groupingBy(a, groupingBy(b, lastCollector)).
        Collector<? super E, ?, ? extends Map<? extends K, ?>> collector = Collectors.groupingBy(classifiers[classifiers.length - 1], lastCollector);
        for (int i = classifiers.length - 2; i >= 0; --i)
            collector = Collectors.groupingBy(classifiers[i], collector);
        // The cast only widens the wildcard type of the built collector so collect accepts it; the
        // resulting map has one nesting level per classifier.
        return mergeGroup(list.stream().collect((Collector<? super E, ?, Map<? extends K, ?>>) collector), mapper, lastMapper);
    }

    /**
     * 合并分组
     *
     * @param group      分组数据
     * @param mapper     子节点映射（id对应）
     * @param lastMapper 末级节点映射（id对应）
     * @return 树
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <K, T extends TreeNode<T>, R> List<T> mergeGroup(Map<? extends K, ?> group, BiFunction<? super K, List<T>, ? extends T> mapper, BiFunction<? super K, ? super R, ? extends T> lastMapper) {
        return ToList.explicitCollect(group.keySet().stream()
                .map(k -> {
                    Object nextGroup = group.get(k);
                    // Any Map value is read as a deeper grouping level and becomes a node through
                    // mapper with its converted children; any other value is a lastCollector
                    // result handed to lastMapper, so a lastCollector that itself yields a Map
                    // would be read as another level.
                    return nextGroup instanceof Map
                            ? mapper.apply(k, mergeGroup((Map<? extends K, ?>) nextGroup, mapper, lastMapper))
                            : lastMapper.apply(k, (R) nextGroup);
                })
                , group.size()
        );
    }

    //endregion

    //region 树排序

    /**
     * 树排序
     *
     * @param nodes      节点们
     * @param comparator 规则
     */
    public static <T extends TreeNode<T>> void sort(List<T> nodes, Comparator<T> comparator) {
        if (Validator.isEmpty(nodes))
            return;
        // List.sort works in place, so every children list must be modifiable; recursion stops at
        // empty child lists.
        nodes.sort(comparator);
        nodes.forEach(node -> sort(node.getChildes(), comparator));
    }

    //endregion

    //region 归并树

    /**
     * 合并两颗树
     *
     * @param nodes      树一
     * @param otherNodes 树二
     * @param merger     相同节点的合并方式
     * @return 合并后的树
     */
    public static <T extends TreeNode<T>> List<T> merge(List<T> nodes, List<T> otherNodes, BiFunction<T, T, T> merger) {
        // When one side is empty the other list itself is returned, not a copy, and both empty
        // gives an immutable empty list.
        if (Validator.isEmpty(nodes))
            return Validator.isEmpty(otherNodes) ? Collections.emptyList() : otherNodes;
        if (Validator.isEmpty(otherNodes))
            return nodes;

        // 映射两颗树
        final Map<String, T> map = ToMap.collect(nodes.stream(), T::getId, Function.identity());
        final Map<String, T> otherMap = ToMap.collect(otherNodes.stream(), T::getId, Function.identity());

        // 合并两颗树的id
        final Set<String> ids = new HashSet<>(map.keySet()), otherIds = new HashSet<>(otherMap.keySet());
        // After removing the ids already in the first tree, only ids unique to the second are
        // added, so ids ends up as the union; e.g. {a, b} and {b, c} give {a, b, c}. Result order
        // follows HashSet iteration, not input order.
        if (!otherIds.removeAll(ids) || !otherIds.isEmpty())
            ids.addAll(otherIds);

        return ToList.explicitCollect(ids.stream().map(k -> {
            final T t = map.get(k), other = otherMap.get(k);
            // A node present in only one tree is returned unchanged, with its children untouched.
            if (t == null)
                return other;
            if (other == null)
                return t;

            // 合并该节点
            final T result = merger.apply(t, other);
            // 合并该节点子节点
            result.setChildes(merge(t.getChildes(), other.getChildes(), merger));

            // The returned node is merger's result with its children replaced by the recursive
            // merge of both nodes' children, so any children merger set are overwritten.
            return result;
        }), ids.size());
    }

    //endregion
}
