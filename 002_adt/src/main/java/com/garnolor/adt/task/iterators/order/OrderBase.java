package com.garnolor.adt.task.iterators.order;

import com.garnolor.dqc.resources.IResource;

import java.util.Comparator;

/**
 * Base of the file orders: the comparator is the one each order builds.
 */
public abstract class OrderBase implements IOrder {

  @Override
  public Comparator<IResource> createComparator() {
    // Orders supply only the base comparator; it is handed on unchanged.
    return createBaseComparator();
  }

  protected abstract Comparator<IResource> createBaseComparator();
}
