/*
 * Selects the entries of one page by counting calls: the nth call to filterEntry stands for the
 * nth entry, and it passes only when its zero-based index lies in the page's inclusive range.
 */
package com.garnolor.adt.web.filters.paging;

import com.garnolor.adt.web.filters.IEntryFilter;
import com.garnolor.dqc.commons.util.AssertUtil;

/**
 * PagingFilter implements {@link IEntryFilter}
 */
public class PagingFilter implements IEntryFilter<Object> {

  int startIndex;
  int stopIndex;
  int currentIndex;
  int pageNumber;
  int pageSize;

  /**
   * Constructor of {@link PagingFilter}
   */
  public PagingFilter(int page, int pageSize) {
    AssertUtil.assertTrue(page >= 1, "page number must be a positive number");
    AssertUtil.assertTrue(page >= 1, "page size must be a positive number");
    this.pageNumber = page;
    this.pageSize = pageSize;
    // Page 2 with size 10 gives start 10 and stop 19.
    this.startIndex = (page - 1) * pageSize;
    this.stopIndex = startIndex + pageSize - 1;
  }

  @Override
  public boolean filterEntry(Object entry) {
    try {
      return currentIndex >= startIndex && currentIndex <= stopIndex;
    } finally {
      // This runs whether or not the entry passes, so each call moves the index; it is never
      // reset, so one instance covers one pass.
      currentIndex++;
    }
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getStopIndex() {
    return stopIndex;
  }

  public int getPageSize() {
    return pageSize;
  }

  public int getPageNumber() {
    return pageNumber;
  }
}
