/*
 * Orders resources by ascending last-modified timestamp, supplying the base comparator that
 * OrderBase builds on.
 */
package com.garnolor.adt.task.iterators.order;

import com.garnolor.dqc.resources.IResource;

import java.io.IOException;
import java.util.Comparator;

/**
 * Order of files based on the last modification date.
 */
public class LastModifiedOrder extends OrderBase {
  
  @Override
  protected Comparator<IResource> createBaseComparator() {
    return (resource1, resource2) -> {
      try {
        return Long.compare(resource1.lastModified(), resource2.lastModified());
      } catch (IOException e) {
        // Comparator methods cannot throw checked exceptions, so the IOException is wrapped and
        // ends the sort.
        throw new RuntimeException("Cannot compare files by last modified timestamp.", e);
      }
    };
  }
}
