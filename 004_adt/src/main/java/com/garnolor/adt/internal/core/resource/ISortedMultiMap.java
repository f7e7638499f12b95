/*
 * Multimap whose keys stay sorted; the head is the first key, and removeSomeHeadElement takes one
 * value from it, so callers can pull top-ranked entries first.
 */
package com.garnolor.adt.internal.core.resource;

import java.util.Collection;
import java.util.Map;

public abstract interface ISortedMultiMap<K, V> extends Iterable<Map.Entry<K, V>>
{
  public abstract void add(K key, V value);
  
  public abstract void addAll(Map<K, V> map);
  
  public abstract Collection<V> getHeadElements();
  
  public abstract V removeSomeHeadElement();
  
  public abstract boolean removeElement(K key, V value);
  
  public abstract boolean isEmpty();
  
  public abstract Collection<K> getSortedKeys();
  
  public abstract Collection<V> getValues(K key);
  
  public abstract void clear();
}
