// Stand-in for the base library's Graph: a directed graph with a topological sort that leaves out cycles.
package kd.isc.iscb.util.g;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Graph<T> {
    private final Map<T, List<T>> edges = new LinkedHashMap<>();

    public Graph() {
    }

    public void appendVertex(T key, Object value) {
        edges.computeIfAbsent(key, k -> new ArrayList<>());
    }

    public void appendEdge(T from, T to, Object value) {
        edges.computeIfAbsent(from, k -> new ArrayList<>()).add(to);
        edges.computeIfAbsent(to, k -> new ArrayList<>());
    }

    /** Kahn's algorithm in insertion order; vertices on (or behind) a cycle are left out. */
    public List<T> topSort() {
        Map<T, Integer> inDegree = new LinkedHashMap<>();
        edges.keySet().forEach(v -> inDegree.put(v, 0));
        edges.values().forEach(targets -> targets.forEach(t -> inDegree.merge(t, 1, Integer::sum)));
        Deque<T> ready = new ArrayDeque<>();
        inDegree.forEach((v, d) -> {
            if (d == 0)
                ready.add(v);
        });
        List<T> result = new ArrayList<>();
        while (!ready.isEmpty()) {
            T v = ready.poll();
            result.add(v);
            for (T t : edges.get(v)) {
                if (inDegree.merge(t, -1, Integer::sum) == 0)
                    ready.add(t);
            }
        }
        return result;
    }
}
