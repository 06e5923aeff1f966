/*
 * Models a weighted directed graph whose vertices are ShortestPath objects, each with a name, a
 * working distance and a back-pointer prev; outgoing edges are added with add. go sets this
 * vertex's distance to 0 and runs the subclass's update, which relaxes edges so each reached
 * vertex gets a distance and predecessor. It then follows prev from the destination to list the
 * route, and calls reset to clear that state for the next query. Vertex names act as visited keys,
 * so they must be unique.
 */
package shz.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import shz.ToMap;
import shz.msg.ServerFailureMsg;
import shz.queue.PQueue;

public abstract class ShortestPath {
    protected Node node;
    /**
     * Outgoing edges map each neighbour to its edge weight. Adding the same neighbour again
     * replaces its weight.
     */
    protected Map<ShortestPath,Integer> nodes;

    /**
     * Predecessor on the cheapest path found so far. It is null at the source and after reset.
     */
    protected ShortestPath prev;
    protected static class Node {
        public String name;

        public Integer weight;

        public Node(String name) {
            this.name = name;
        }
    }

    protected ShortestPath(String name,int size){
        this.node=new Node(name);
        this.nodes= ToMap.get(size).build();
    }

    public final ShortestPath add(ShortestPath optimal,int weight){
        nodes.put(optimal,weight);
        return this;
    }


    public final static class Result{
        int sum;
        List<String> ways;

        Result(int sum, List<String> ways) {
            this.sum = sum;
            this.ways = ways;
        }

        public int sum() {
            return sum;
        }

        public List<String> ways() {
            return ways;
        }

        @Override
        public String toString() {
            return "Result{" +
                    "sum=" + sum +
                    ", ways=" + ways +
                    '}';
        }
    }

    public final Result go(ShortestPath des){
        // The destination must be reached by update, because its weight is unboxed into the result
        // sum.
        this.node.weight=0;
        update();
        TreeMap<Integer,String>
                treeMap=new TreeMap<>((t, u)->u-t);
        int count = 0;
        treeMap.put(count++,des.node.name);
        ShortestPath optimal = des;
        while ((optimal=optimal.prev)!=null){
            treeMap.put(count++,optimal.node.name);
        }
        Result result = new Result(des.node.weight, new ArrayList<>(treeMap.values()));
        reset();
        return result;
    }
    protected abstract void update();
    public final void reset(){
        // Breadth-first traversal over edges from this vertex, so vertices it cannot reach keep
        // their distance and prev.
        Queue<ShortestPath> queue=new LinkedList<>();
        Set<String> book=new HashSet<>();
        queue.offer(this);
        while (!queue.isEmpty()) {
            final ShortestPath poll = queue.poll();
            poll.node.weight=null;
            poll.prev=null;
            book.add(poll.node.name);
            poll.nodes.forEach((k,v)->{
                if (!book.contains(k.node.name)) {
                    queue.offer(k);
                }
            });
        }
    }

    /**
     * Bellman-Ford:最短路径     O(n*m)
     *     可处理负权边,但不能存在负权回路,且需要收敛
     * Dijkstra:没有路径有效性判断
     */
    public final static class BellmanFord extends ShortestPath{
        public BellmanFord(String name,int size) {
            super(name,size);
        }
        @Override
        protected void update() {
            Queue<ShortestPath> queue=new LinkedList<>();
            Set<String> book=new HashSet<>();
            AtomicInteger atomic = new AtomicInteger();
            update0(queue, book, atomic);
            // An int total can never equal Long.MIN_VALUE, so the first comparison always triggers
            // a second pass.
            long sum = Long.MIN_VALUE;
            int count = 0;
            // Passes repeat while the sum of polled distances keeps changing, up to book.size()
            // more times. If it is still changing then, count ends at book.size()+1 and the check
            // below fails.
            while (sum != (sum=atomic.get()) && count++ <book.size()) {
                atomic.set(0);
                book.clear();
                update0(queue, book, atomic);
            }
            ServerFailureMsg.requireNon(count>book.size(),"无法确定最优方案");
        }
        private void update0(Queue<ShortestPath> queue, Set<String> book, AtomicInteger atomic) {
            queue.offer(this);
            while (!queue.isEmpty()) {
                final ShortestPath poll = queue.poll();
                book.add(poll.node.name);
                poll.nodes.forEach((k,v)->{
                    int weight = poll.node.weight + v;
                    // Relaxation: take this edge if it reaches k first or more cheaply, and record
                    // poll as k's predecessor.
                    if(k.node.weight==null || weight < k.node.weight){
                        k.node.weight=weight;
                        k.prev=poll;
                    }
                    if (!book.contains(k.node.name)) {
                        queue.offer(k);
                    }
                });
                // A vertex's weight is set before it is queued, so it is never null when polled.
                atomic.addAndGet(poll.node.weight);
            }
        }
    }

    public final static class Dijkstra extends ShortestPath{

        public Dijkstra(String name,int size) {
            super(name,size);
        }
        @Override
        protected void update() {
            // The queue orders vertices by their current distance through the comparator. A vertex
            // can be offered again after a shorter distance is found.
            PQueue<ShortestPath> queue=PQueue.of(Comparator.comparingInt(t -> t.node.weight));
            Set<String> book=new HashSet<>();
            queue.offer(this);
            while (!queue.isEmpty()) {
                final ShortestPath poll = queue.poll();
                if (poll == null) {
                    continue;
                }
                book.add(poll.node.name);
                poll.nodes.forEach((k,v)->{
                    int weight = poll.node.weight + v;
                    if(k.node.weight==null || weight < k.node.weight){
                        k.node.weight=weight;
                        k.prev=poll;
                    }
                    if (!book.contains(k.node.name)) {
                        queue.offer(k);
                    }
                });
            }
        }
    }

}
