// Stand-in for the host platform's case-insensitive set of Strings: insertion order and the first-seen case kept.
package com.garnolor.dqc.commons.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CaseInsensitiveSet extends AbstractSet<String> {

    /** Original text by folded text. */
    private final Map<String, String> items = new LinkedHashMap<String, String>();

    public CaseInsensitiveSet() {
    }

    public CaseInsensitiveSet(Collection<String> source) {
        addAll(source);
    }

    @Override
    public boolean add(String s) {
        String k = CaseInsensitiveKeyMap.fold(s);
        if (items.containsKey(k)) {
            return false;
        }
        items.put(k, s);
        return true;
    }

    @Override
    public boolean contains(Object o) {
        return (o == null || o instanceof String) && items.containsKey(CaseInsensitiveKeyMap.fold(o));
    }

    @Override
    public boolean remove(Object o) {
        if (o != null && !(o instanceof String)) {
            return false;
        }
        String k = CaseInsensitiveKeyMap.fold(o);
        if (!items.containsKey(k)) {
            return false;
        }
        items.remove(k);
        return true;
    }

    @Override
    public Iterator<String> iterator() {
        return items.values().iterator();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void clear() {
        items.clear();
    }
}
