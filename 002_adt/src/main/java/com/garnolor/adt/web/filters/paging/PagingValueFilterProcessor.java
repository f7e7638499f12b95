package com.garnolor.adt.web.filters.paging;

import com.garnolor.adt.web.filters.IEntryFilter;
import com.garnolor.dqc.commons.util.AssertUtil;

import java.util.Collection;
import java.util.Iterator;

public class PagingValueFilterProcessor<T> {

  private Collection<IEntryFilter<T>> filters;
  private PagingFilter pagingFilter;
  private IEntryPresenter<T> presenter;
  private int passedCounter;

  /**
   * Constructor of {@link PagingValueFilterProcessor}
   */
  public PagingValueFilterProcessor(Collection<IEntryFilter<T>> valueFilters, IEntryPresenter<T> presenter, int page, int pageSize) {
    AssertUtil.assertNotNull(presenter, "presenter not given");
    this.filters = valueFilters;
    pagingFilter = new PagingFilter(page, pageSize);
    this.presenter = presenter;
  }

  private boolean passesValueFilters(T we) {
    if (filters == null)
      return true;
    for (IEntryFilter<T> filter : filters) {
      if (!filter.filterEntry(we))
        return false;
    }
    return true;
  }

  private void processEntry(T entry) {
    // Entries that fail the value filters are neither counted nor shown to the paging filter, so
    // paging indices count only passed entries.
    if (!passesValueFilters(entry)) {
      return;
    }
    // Every passed entry is counted, including those outside the page, so the pager can report the
    // total.
    passedCounter++;
    if (!pagingFilter.filterEntry(entry))
      return;
    presenter.presentEntry(entry);
  }

  /**
   * Sets passed counter to 0.<br/>If input entries is <b>null</b>, ignores and returns.
   * 
   * Processes an entry: <table>
   * <tr>
   * <td>passes valueFilters</td>
   * <td>increments number of passed values</td>
   * </tr>
   * <tr>
   * <td>not</td>
   * <td>ignores and returns</td>
   * </tr>
   * <tr>
   * <td>passes pagingFilter</td>
   * <td>sends entry into the presenter</td>
   * </tr>
   * <tr>
   * <td>not</td>
   * <td>ignores and returns</td>
   * </tr>
   * </table>
   */
  public void process(T[] entries) {
    // The counter is reset, but the paging filter's index is not, so calling process again on the
    // same instance pages wrongly.
    passedCounter = 0;
    if (entries == null)
      return;
    for (T entry : entries) {
      processEntry(entry);
    }
  }

  public void process(Iterator<T> iterator) {
    passedCounter = 0;
    while (iterator.hasNext()) {
      processEntry(iterator.next());
    }
  }

  /**
   * @return number of entries that passed the value filters so far
   */
  public int getPassedCount() {
    return passedCounter;
  }

  /**
   * @return index of first entry passed by paging filter
   */
  public int getFirstPresentedIndex() {
    // One-based; for example, page 2 of size 10 gives 11.
    return pagingFilter.getStartIndex() + 1;
  }

  /**
   * @return index of last entry passed by paging filter
   */
  public int getLastPresentedIndex() {
    // Capped at the passed count; with 25 passed entries, page 3 of size 10 shows 21 to 25.
    return Math.min(pagingFilter.getStopIndex() + 1, passedCounter);
  }

  public int getPageSize() {
    return pagingFilter.getPageSize();
  }

  public int getPageNumber() {
    return pagingFilter.getPageNumber();
  }

  /**
   * Valid only after process; a page size of zero would divide by zero here.
   */
  public int getPagesCount() {
    int size = pagingFilter.getPageSize();
    // This is a ceiling division; for example, 25 entries with size 10 gives 3 pages.
    int pages = passedCounter / size;
    if (passedCounter % size > 0)
      pages++;
    return pages;
  }

}
