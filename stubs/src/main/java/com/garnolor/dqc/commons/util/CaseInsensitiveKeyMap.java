// Stand-in for the host platform's case-insensitive map: String keys compared ignoring case, insertion order and the first-seen key case kept.
package com.garnolor.dqc.commons.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CaseInsensitiveKeyMap<V> extends AbstractMap<String, V> {

    /** Entries (original key, value) by folded key. */
    private final Map<String, Map.Entry<String, V>> entries = new LinkedHashMap<String, Map.Entry<String, V>>();

    public CaseInsensitiveKeyMap() {
    }

    static String fold(Object key) {
        return key == null ? null : ((String) key).toLowerCase(Locale.ROOT);
    }

    @Override
    public V put(String key, V value) {
        String k = fold(key);
        Map.Entry<String, V> e = entries.get(k);
        if (e != null) {
            return e.setValue(value);
        }
        entries.put(k, new AbstractMap.SimpleEntry<String, V>(key, value));
        return null;
    }

    @Override
    public V get(Object key) {
        if (key != null && !(key instanceof String)) {
            return null;
        }
        Map.Entry<String, V> e = entries.get(fold(key));
        return e == null ? null : e.getValue();
    }

    @Override
    public boolean containsKey(Object key) {
        return (key == null || key instanceof String) && entries.containsKey(fold(key));
    }

    @Override
    public V remove(Object key) {
        if (key != null && !(key instanceof String)) {
            return null;
        }
        Map.Entry<String, V> e = entries.remove(fold(key));
        return e == null ? null : e.getValue();
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public void clear() {
        entries.clear();
    }

    @Override
    public Set<Map.Entry<String, V>> entrySet() {
        return new AbstractSet<Map.Entry<String, V>>() {
            @Override
            public Iterator<Map.Entry<String, V>> iterator() {
                return entries.values().iterator();
            }

            @Override
            public int size() {
                return entries.size();
            }
        };
    }
}
