// Stand-in for the base library's LocalCache: a thread-safe in-memory LRU cache of limited size.
package kd.isc.iscb.util.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalCache<K, V> {

    private final Map<K, V> map;

    public LocalCache(int capacity) {
        map = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > capacity;
            }
        };
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }
}
