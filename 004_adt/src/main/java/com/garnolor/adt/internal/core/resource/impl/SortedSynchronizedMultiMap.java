/*
 * Keeps values grouped under keys in comparator order, so callers can repeatedly inspect or take
 * the values of the smallest key. A TreeSet holds the distinct keys in order and a MultiHashMap
 * holds each key's value list. Every mutating method, the head reads and isEmpty run while holding
 * the TreeSet's monitor, which keeps the two structures aligned. A key stays in the set only while
 * its list has at least one value, because the removal methods drop a key once its list empties;
 * this lets the head methods and the iterator assume the first key has values.
 */
package com.garnolor.adt.internal.core.resource.impl;

import com.garnolor.adt.internal.core.resource.ISortedMultiMap;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeSet;

public class SortedSynchronizedMultiMap<K, V> implements ISortedMultiMap<K, V> {

  /**
   * Distinct keys ordered by the constructor's comparator; its monitor is also the lock guarding
   * both structures.
   */
  private TreeSet<K> orderedKeySet;
  /**
   * Kept in step with orderedKeySet: keys are added to both together and removed from both once
   * their list empties.
   */
  private MultiHashMap<K, V> multiMap;

  public SortedSynchronizedMultiMap(Comparator<K> comparator) {
    this.orderedKeySet = new TreeSet<K>(comparator);
    this.multiMap = new MultiHashMap<K, V>();
  }

  /**
   * Adding a key that is already present leaves the set unchanged, so the element simply joins
   * that key's values.
   */
  public void add(K key, V element) {
    synchronized (this.orderedKeySet) {
      this.orderedKeySet.add(key);
      this.multiMap.put(key, element);
    }

  }

  /**
   * A null map is ignored; otherwise all entries are added under one lock, so readers taking the
   * same lock see either none or all of them.
   */
  public void addAll(Map<K, V> entries) {
    if (entries == null) {
      return;
    }
    synchronized (this.orderedKeySet) {
      this.orderedKeySet.addAll(entries.keySet());
      for (Entry<K, V> entry : entries.entrySet()) {
        this.orderedKeySet.add(entry.getKey());
        this.multiMap.put(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Returns a read-only view of the smallest key's value list, or an empty list when there are no
   * keys; it is a view, so later changes under that key show through it.
   */
  public Collection<V> getHeadElements() {
    synchronized (this.orderedKeySet) {
      if (this.orderedKeySet.isEmpty()) {
        return Collections.emptyList();
      }
      return Collections.unmodifiableList(this.multiMap.get(this.orderedKeySet.first()));
    }
  }

  /**
   * Takes the first value of the smallest key: with 3 → [a, b] and 5 → [c], successive calls
   * return a, then b (dropping key 3), then c. An empty map fails the assertion instead of
   * returning null.
   */
  @Override
  public V removeSomeHeadElement() {
    synchronized (this.orderedKeySet) {
      AssertUtil.assertTrue(!this.orderedKeySet.isEmpty(), "ordered set is empty");
      K key = this.orderedKeySet.first();
      List<V> values = multiMap.get(key);
      AssertUtil.assertTrue(values != null && !values.isEmpty(), "inconsistent map");
      V v = values.remove(0);
      checkRemoveOrphanKey(key, values);

      return v;
    }
  }

  /**
   * Removes one occurrence of the value, matched with equals, drops the key if its list becomes
   * empty, and returns whether anything was removed.
   */
  @Override
  public boolean removeElement(K key, V value) {
    synchronized (this.orderedKeySet) {
      List<V> list = multiMap.get(key);
      // An unknown key gives a null list here, so nothing can be removed.
      if (list == null) {
        return false;
      }
      boolean result = list.remove(value);
      checkRemoveOrphanKey(key, list);
      return result;
    }

  }

  /**
   * Checks if key list is empty and if so, removes that key
   */
  private void checkRemoveOrphanKey(K key, List<V> list) {
    // Must run while holding the lock on orderedKeySet, as both callers do, because it changes
    // both structures.
    if (list.isEmpty()) {
      multiMap.remove(key);
      orderedKeySet.remove(key);
    }
  }

  /**
   * Check if Map is empty
   */
  public boolean isEmpty() {
    synchronized (this.orderedKeySet) {
      return this.orderedKeySet.isEmpty();
    }
  }

  /**
   * An unmodifiable view of the live key set, returned without taking the lock.
   */
  @Override
  public Collection<K> getSortedKeys() {
    return Collections.unmodifiableSet(this.orderedKeySet);
  }

  @Override
  public Collection<V> getValues(K key) {
    // Reads outside the lock; a key with no values gives an empty collection.
    List<V> values = multiMap.get(key);
    if (values == null) {
      return Collections.emptyList();
    }
    return Collections.unmodifiableList(values);
  }

  @Override
  public void clear() {
    synchronized (this.orderedKeySet) {
      this.orderedKeySet.clear();
      this.multiMap.clear();
    }
  }

  /**
   * Yields one entry per stored value, walking keys in comparator order and each key's values in
   * list order; it reads the live structures without locking.
   */
  @Override
  public Iterator<Entry<K, V>> iterator() {
    return new ElementIterator();
  }

  /**
   * Iterator for all elements.
   */
  private class ElementIterator implements Iterator<Entry<K, V>> {

    /**
     * Iterator over keys.
     */
    private Iterator<K> keyIterator = null;
    /**
     * Iterator over elements for given key.
     */
    private Iterator<V> valueIterator = null;
    /**
     * Next element to return.
     */
    private Entry<K, V> nextElement = null;

    private ElementIterator() {
      this.keyIterator = orderedKeySet.iterator();
      this.setupNext();
    }

    /**
     * Moves nextElement to the following pair, or sets it to null once the keys run out.
     */
    private void setupNext() {
      if (this.valueIterator != null && this.valueIterator.hasNext()) {
        // nextElement still holds the entry just handed out by next(), so its key is the key whose
        // values valueIterator is walking.
        nextElement = new MapEntry(this.nextElement.getKey(), this.valueIterator.next());
      } else {
        this.nextElement = null;
        if (this.keyIterator.hasNext()) {
          K currentKey = this.keyIterator.next();
          // The key came from orderedKeySet, which only holds keys with a stored list, so get
          // returns a list here.
          this.valueIterator = multiMap.get(currentKey).iterator();
          if (this.valueIterator.hasNext()) {
            nextElement = new MapEntry(currentKey, valueIterator.next());
          }
        }
      }
    }

    @Override
    public boolean hasNext() {
      return this.nextElement != null;
    }

    @Override
    public Entry<K, V> next() {
      if (this.nextElement == null) {
        throw new IllegalStateException("no more elements");
      }
      // The current entry is saved before setupNext replaces it, which keeps the lookahead one
      // element ahead of the caller.
      Entry<K, V> tmp = this.nextElement;
      this.setupNext();
      return tmp;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

  }

  /**
   * Class of map entry used for iterator.
   */
  private class MapEntry implements Entry<K, V> {

    private K key;
    private V value;

    private MapEntry(K key, V value) {
      this.key = key;
      this.value = value;
    }

    /**
     * Equal to any Map.Entry with an equal key and value, both compared through
     * ObjectUtils.objectsEqual.
     */
    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Entry)) {
        return false;
      }

      Entry<?, ?> otherEntry = (Entry<?, ?>) obj;
      return ObjectUtils.objectsEqual(this.key, otherEntry.getKey())
          && ObjectUtils.objectsEqual(this.value, otherEntry.getValue());
    }

    @Override
    public K getKey() {
      return this.key;
    }

    @Override
    public V getValue() {
      return this.value;
    }

    @Override
    public int hashCode() {
      return this.key.hashCode() + this.value.hashCode();
    }

    /**
     * Entries cannot change the stored value; changes must go through the map's own methods.
     */
    @Override
    public V setValue(V arg0) {
      throw new UnsupportedOperationException();
    }

  }

}
