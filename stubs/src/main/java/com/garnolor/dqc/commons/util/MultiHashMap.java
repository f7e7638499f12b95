// Stand-in for the host platform's multi-map: each key holds a list of values, keys in insertion order.
package com.garnolor.dqc.commons.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiHashMap<K, V> {

    private final Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();

    /** Adds the value to the key's list. */
    public void put(K key, V value) {
        List<V> list = map.get(key);
        if (list == null) {
            list = new ArrayList<V>();
            map.put(key, list);
        }
        list.add(value);
    }

    /** The key's (live) list of values, or null for an unknown key. */
    public List<V> get(K key) {
        return map.get(key);
    }

    /** Removes the key with all its values; returns them. */
    public List<V> remove(K key) {
        return map.remove(key);
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    /** Number of keys. */
    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    /** One entry per (key, value) pair. */
    public Collection<Map.Entry<K, V>> entries() {
        List<Map.Entry<K, V>> out = new ArrayList<Map.Entry<K, V>>();
        for (Map.Entry<K, List<V>> e : map.entrySet()) {
            for (V v : e.getValue()) {
                out.add(new AbstractMap.SimpleImmutableEntry<K, V>(e.getKey(), v));
            }
        }
        return out;
    }
}
