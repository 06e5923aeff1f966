/*
 * Covers BloomFilter, the Chain links, Polygon, Sphere, the two ShortestPath solvers, SyncRequest
 * and TreeNode. Each test builds small inputs by hand and checks results worked out from them.
 * These include cases where a filter's error rate, a chain's link order, a search's relaxation
 * order or a wait after a timeout must hold. Step records each link it runs in seen, which the
 * chain tests read back.
 */
package shz.model;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import shz.PRException;

public class ModelTest {

    @Test
    public void bloomFilterAddAndExists() {
        BloomFilter filter = BloomFilter.of(100);
        filter.add("apple", "pear");
        assertTrue(filter.exists("pear"));
        assertFalse(filter.exists("plum"));
        // The empty string was never added, so it is expected to test absent.
        assertFalse(filter.exists(""));
    }

    // mended: the filter was sized too small for the requested rate
    @Test
    public void bloomFilterKeepsFalsePositiveRate() {
        BloomFilter filter = BloomFilter.of(0.01, 1000);
        for (int i = 0; i < 1000; i++) filter.add("in-" + i);
        for (int i = 0; i < 1000; i++) assertTrue(filter.exists("in-" + i));
        int hits = 0;
        // 100000 probes at the requested 1% rate give about 1000 false hits, and the bound of 2000
        // allows twice that.
        for (int i = 0; i < 100000; i++) if (filter.exists("out-" + i)) hits++;
        assertTrue(hits < 2000, "false positives: " + hits);
    }

    private final List<String> seen = new ArrayList<>();

    /**
     * A link named stop returns null, which the chain tests use to end a run early. Every other
     * link appends its name to the input.
     */
    class Step extends Chain<String> {
        final String name;

        Step(String name) {
            this.name = name;
        }

        @Override
        public String execute(String t) {
            seen.add(name);
            return "stop".equals(name) ? null : t + name;
        }
    }

    @Test
    public void chainRunsFromHeadToTail() {
        Step a = new Step("a"), b = new Step("b"), c = new Step("c");
        // append returns the appended link, so the calls can be chained to build a, b, c.
        a.append(b).append(c);
        assertSame(a, c.head());
        assertSame(c, a.tail());
        // doFilter started from the middle link still runs from the head, producing "xabc".
        assertEquals("xabc", b.doFilter("x"));
        seen.clear();
        Step p = new Step("p"), stop = new Step("stop"), q = new Step("q");
        p.append(stop).append(q);
        // doDuty also starts at the head and stops at the link that returns null, so q never runs.
        q.doDuty("x");
        assertEquals(Arrays.asList("p", "stop"), seen);
        // mended: append cut off the members after the appended one
        Step d = new Step("d"), e = new Step("e"), f = new Step("f");
        e.append(f);
        // Appending the two-link chain e, f keeps f as the tail. Appending n to m when m already
        // leads to o places n between them.
        d.append(e);
        assertSame(f, d.tail());
        assertEquals("xdef", f.doFilter("x"));
        Step m = new Step("m"), n = new Step("n"), o = new Step("o");
        m.append(o);
        m.append(n);
        assertEquals("xmno", o.doFilter("x"));
    }

    @Test
    public void polygonContainsAndBounds() {
        Polygon square = new Polygon(new double[]{0, 10, 10, 0}, new double[]{0, 0, 10, 10});
        assertTrue(square.contains(5, 5));
        assertFalse(square.contains(15, 5));
        assertEquals(new Rectangle2D.Double(0, 0, 10, 10), square.rectangle());
        assertTrue(square.path().contains(1, 9));
        // The expected angle total is one full turn, 2π, within 0.05.
        assertEquals(2 * Math.PI, square.degreeSum(), 0.05);
    }

    @Test
    public void sphereAreaRectangleAndChina() {
        assertEquals(0.643501, new Sphere(1).area(new double[]{0, 60, 0}, new double[]{0, 0, 60}, 6), 1e-6);
        // On a unit sphere, a triangle with a right angle at each corner covers one eighth of the
        // surface, 4π/8 = π/2, in either vertex order.
        assertEquals(Math.PI / 2, new Sphere(1).area(new double[]{0, 90, 0}, new double[]{0, 0, 90}, 6), 1e-6);
        assertEquals(Math.PI / 2, new Sphere(1).area(new double[]{0, 0, 90}, new double[]{0, 90, 0}, 6), 1e-6);
        assertEquals(1.256819, new Sphere(1).area(new double[]{0, 80, 80, 0}, new double[]{0, 0, 60, 60}, 6), 1e-6);
        // A radius of 180/π makes one unit of distance one degree of arc. Around 10, 60 with
        // distance 5, the box is 10 degrees tall and 2 × 5 / cos 60° = 20 wide, so x starts at 0
        // and y at 55.
        Rectangle2D.Double box = new Sphere(180 / Math.PI).rectangle(10, 60, 5);
        assertArrayEquals(new double[]{0, 55, 20, 10}, new double[]{box.x, box.y, box.width, box.height}, 1e-3);
        // Near the 180° meridian the box is not wrapped, so x is -185.
        box = new Sphere(180 / Math.PI).rectangle(-175, 0, 10);
        assertArrayEquals(new double[]{-185, 20}, new double[]{box.x, box.width}, 1e-3);
        assertFalse(Sphere.outOfChina(116.4, 39.9));
        assertTrue(Sphere.outOfChina(-74.0, 40.7));
    }

    // mended: distance used a wrong formula
    @Test
    public void sphereDistanceOnEarth() {
        // From 0, 60 to 180, 60 the path crosses the pole and spans 60 degrees of arc. Two equal
        // points give 0.
        assertEquals(6679283, Sphere.earth().distance(0, 60, 180, 60, 0));
        assertEquals(1068291, Sphere.earth().distance(116.4, 39.9, 121.47, 31.23, 0));
        assertEquals(0, Sphere.earth().distance(100, 12, 100, 12, 0));
    }

    @Test
    public void dijkstraFindsShortestWay() {
        ShortestPath[] p = nodes(false, 4);
        // A to D through B and C costs 1 + 2 + 1 = 4, while going to C directly costs 4 before the
        // final edge.
        p[0].add(p[1], 1).add(p[2], 4);
        p[1].add(p[2], 2);
        p[2].add(p[3], 1);
        ShortestPath.Result result = p[0].go(p[3]);
        assertEquals(4, result.sum());
        assertEquals(Arrays.asList("A", "B", "C", "D"), result.ways());
        // Node state is reset before the next search starts from B.
        p[0].reset();
        assertEquals(Arrays.asList("B", "C", "D"), p[1].go(p[3]).ways());
        // mended: a node whose weight dropped while queued was polled too late
        ShortestPath[] q = nodes(false, 7);
        // F is queued at 15 from A, then drops to 14 along A, C, E, B, G, F (8 + 3 + 1 + 1 + 1). D
        // therefore ends at 15.
        q[0].add(q[2], 8).add(q[5], 15);
        q[2].add(q[4], 3).add(q[6], 15);
        q[4].add(q[1], 1).add(q[6], 14);
        q[1].add(q[6], 1);
        q[6].add(q[5], 1);
        q[5].add(q[3], 1);
        assertEquals(15, q[0].go(q[3]).sum());
    }

    /**
     * Nodes are named A, B, C and so on by index, and each is given the total node count n.
     */
    private static ShortestPath[] nodes(boolean bellmanFord, int n) {
        ShortestPath[] p = new ShortestPath[n];
        for (int i = 0; i < n; i++) {
            String name = String.valueOf((char) ('A' + i));
            p[i] = bellmanFord ? new ShortestPath.BellmanFord(name, n) : new ShortestPath.Dijkstra(name, n);
        }
        return p;
    }

    // mended: wrong way on a detour, endless loop on a negative edge
    @Test
    public void bellmanFordWithDetourAndNegativeEdge() {
        ShortestPath[] p = nodes(true, 3);
        // C can only reach B, so the direct edge from A to C, costing 5, is the only way.
        p[0].add(p[1], 1).add(p[2], 5);
        p[2].add(p[1], 1);
        ShortestPath.Result result = p[0].go(p[2]);
        assertEquals(5, result.sum());
        assertEquals(Arrays.asList("A", "C"), result.ways());
        ShortestPath[] q = nodes(true, 3);
        // A, B, C costs 4 - 3 = 1, which is less than the direct 2.
        q[0].add(q[1], 4).add(q[2], 2);
        q[1].add(q[2], -3);
        result = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> q[0].go(q[2]));
        assertEquals(1, result.sum());
        assertEquals(Arrays.asList("A", "B", "C"), result.ways());
        // mended: a first pass totalling 0 ended the passes
        ShortestPath[] r = nodes(true, 5);
        // A, C, D, B costs -1 - 1 - 1 = -3, so E ends at -2. A search from a node to itself costs
        // 0.
        r[0].add(r[1], 1).add(r[2], -1);
        r[2].add(r[3], -1);
        r[3].add(r[1], -1);
        r[1].add(r[4], 1);
        assertEquals(-2, r[0].go(r[4]).sum());
        assertEquals(0, r[0].go(r[0]).sum());
    }

    @Test
    public void syncRequestDeliversResponse() throws Exception {
        // reach runs on another thread, and waitFor blocks until the response arrives or five
        // seconds pass.
        SyncRequest<String> request = SyncRequest.of();
        new Thread(() -> request.reach("pong")).start();
        assertEquals("pong", request.waitFor(5, TimeUnit.SECONDS));
    }

    /**
     * toString prints id=count followed by any children, the form the tree assertions compare
     * against.
     */
    static class Area extends TreeNode<Area> {
        final long count;

        Area(String id, List<Area> childes, long count) {
            this.id = id;
            this.childes = childes;
            this.count = count;
        }

        @Override
        public String toString() {
            return id + "=" + count + (childes == null || childes.isEmpty() ? "" : childes.toString());
        }
    }

    @Test
    public void treeGroupSortMergeAndCount() {
        List<String[]> rows = Arrays.asList(new String[]{"zj", "nb"}, new String[]{"zj", "hz"},
                new String[]{"zj", "hz"}, new String[]{"js", "nj"});
        // Rows are grouped by their first column, then their second. Inner nodes get count 0 and
        // leaves get their row count, so hz under zj counts 2.
        List<Area> tree = TreeNode.group(rows, (k, c) -> new Area(k, c, 0), (String k, Long n) -> new Area(k, null, n),
                Collectors.counting(), r -> r[0], r -> r[1]);
        // The expected string shows that children are sorted as well as the top level.
        TreeNode.sort(tree, Comparator.comparing(Area::getId));
        assertEquals("[js=0[nj=1], zj=0[hz=2, nb=1]]", tree.toString());
        assertEquals(2, tree.get(1).leafCount());
        List<Area> other = Arrays.asList(new Area("sh", null, 3),
                new Area("zj", Arrays.asList(new Area("hz", null, 5), new Area("wz", null, 1)), 0));
        // Nodes with the same id are merged, with leaves combined by the given function, so hz
        // becomes 2 + 5 = 7. The unmatched sh and wz are kept.
        List<Area> merged = TreeNode.merge(tree, other, (p, q) -> new Area(p.getId(), null, p.count + q.count));
        TreeNode.sort(merged, Comparator.comparing(Area::getId));
        assertEquals("[js=0[nj=1], sh=3, zj=0[hz=7, nb=1, wz=1]]", merged.toString());
        assertEquals(3, merged.get(2).leafCount());
    }

    @Test
    public void modelErrors() {
        // A polygon needs coordinate arrays of equal length and at least three points.
        assertThrows(PRException.class, () -> new Polygon(new double[]{0, 1, 2}, new double[]{0, 1}));
        assertThrows(PRException.class, () -> new Polygon(new double[]{0, 1}, new double[]{0, 1}));
        assertThrows(IllegalArgumentException.class, () -> BloomFilter.of(0));
        ShortestPath[] p = nodes(true, 3);
        p[0].add(p[1], 1);
        // A to B costing 1 and B to A costing -2 form a cycle totalling -1, which go is expected
        // to reject.
        p[1].add(p[0], -2);
        assertThrows(PRException.class, () -> p[0].go(p[1]));
    }

    @Test
    public void syncRequestTimesOutAndAnswersOnce() throws Exception {
        SyncRequest<String> late = SyncRequest.of();
        // After a timeout the request is closed: reach returns false, and a second waitFor times
        // out again instead of blocking.
        assertThrows(TimeoutException.class, () -> late.waitFor(20, TimeUnit.MILLISECONDS));
        assertFalse(late.reach("late"));
        // mended: a wait after the timeout spun forever
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(TimeoutException.class, () -> late.waitFor(20, TimeUnit.MILLISECONDS)));
        SyncRequest<String> twice = SyncRequest.of();
        // Only the first reach is accepted, and its value is what waitFor returns.
        assertTrue(twice.reach("first"));
        assertFalse(twice.reach("second"));
        assertEquals("first", twice.waitFor(1, TimeUnit.SECONDS));
    }
}
