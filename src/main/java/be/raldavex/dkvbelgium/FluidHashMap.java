/*
 * Insertion-ordered map whose with method puts a pair and returns the map itself, allowing chained
 * building.
 */
package be.raldavex.dkvbelgium;

import java.util.LinkedHashMap;
import java.util.Map;

public class FluidHashMap<K, V> extends LinkedHashMap<K, V> {

    public FluidHashMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public FluidHashMap(int initialCapacity) {
        super(initialCapacity);
    }

    public FluidHashMap() {
    }

    public FluidHashMap(Map<? extends K, ? extends V> m) {
        super(m);
    }

    /**
     * For example, with("a", 1).with("b", 2) iterates a then b; repeating a key replaces its value
     * but keeps its first position.
     */
    public FluidHashMap<K, V> with(K key, V value) {
        put(key, value);
        return this;
    }
}
