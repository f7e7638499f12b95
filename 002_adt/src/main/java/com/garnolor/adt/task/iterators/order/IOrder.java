package com.garnolor.adt.task.iterators.order;

import com.garnolor.dqc.commons.annotations.AvailableImplementations;
import com.garnolor.dqc.resources.IResource;

import java.util.Comparator;

/**
 * Interface for order of files in folder iterator.
 */
@AvailableImplementations({ AlphabeticalOrder.class, LastModifiedOrder.class })
public interface IOrder {
  // Comparators built here order the resources of a folder iterator.
  Comparator<IResource> createComparator();
}
