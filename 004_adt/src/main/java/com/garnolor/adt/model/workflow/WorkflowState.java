/*
 * States a workflow entry can report after it has been loaded and validated.
 */
package com.garnolor.adt.model.workflow;

public enum WorkflowState {
  UNKNOWN,
  OK,
  ERROR,
  DELETED
}
