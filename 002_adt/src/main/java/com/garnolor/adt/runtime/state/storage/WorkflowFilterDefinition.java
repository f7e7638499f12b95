/*
 * Holds the conditions, ordering and paging that visitStorages applies; a null condition list
 * becomes an empty one.
 */
package com.garnolor.adt.runtime.state.storage;

import com.garnolor.adt.persistence.EwfCondition;
import com.garnolor.adt.persistence.EwfOrderDefinition;
import com.garnolor.adt.persistence.EwfPaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Gathers conditions for searching storages
 */
public class WorkflowFilterDefinition {

  private final EwfOrderDefinition order;
  private final EwfPaging paging;
  private final List<EwfCondition> conditionList = new ArrayList<>();

  public WorkflowFilterDefinition(List<EwfCondition> conditions, EwfOrderDefinition order, EwfPaging paging) {
    // The conditions are copied, so later changes to the caller's list do not reach this filter.
    Optional.ofNullable(conditions).ifPresent(conditionList::addAll);
    this.order = order;
    this.paging = paging;
  }

  public EwfOrderDefinition getOrder() {
    return order;
  }

  public EwfPaging getPaging() {
    return paging;
  }

  public List<EwfCondition> getConditions() {
    return conditionList;
  }

  /**
   * FileStateStorageProvider.visitStorages compares a filter against this instance by identity and
   * skips filtering and paging when they match.
   */
  public static final WorkflowFilterDefinition EMPTY = new WorkflowFilterDefinition(null, null, null);

}
