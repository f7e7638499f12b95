/*
 * Holds the outcome of a run request for remote callers: the new instance id, its invocation state
 * and an explanation, copied from a runtime WorkflowInvocationInfo when built through the second
 * constructor.
 */
package com.garnolor.adt.services;

import com.garnolor.adt.runtime.WorkflowInvocationInfo;
import com.garnolor.adt.runtime.WorkflowInvocationInfo.WorkflowInvocationState;

/**
 * Entity for storing workflow run instance information and its state.
 */
public class RpcWorkflowInvocationInfo {

  private String workflowInstanceId;
  private WorkflowInvocationState state;
  private String explanation;

  public RpcWorkflowInvocationInfo(){
  }
  /**
   * Takes a snapshot of the three values, so later changes to wInfo are not reflected here.
   */
  public RpcWorkflowInvocationInfo(WorkflowInvocationInfo wInfo) {
    this.workflowInstanceId = wInfo.getWorkflowInstanceId();
    this.state = wInfo.getState();
    this.explanation = wInfo.getExplanation();
  }

  public String getWorkflowInstanceId() {
    return workflowInstanceId;
  }

  public void setWorkflowInstanceId(String workflowId) {
    this.workflowInstanceId = workflowId;
  }
  public WorkflowInvocationState getState() {
    return state;
  }
  public void setState(WorkflowInvocationState state) {
    this.state = state;
  }
  public String getExplanation() {
    return explanation;
  }
  public void setExplanation(String explanation) {
    this.explanation = explanation;
  }
  @Override
  public String toString() {
    // The instance id is labelled workflowId in this text.
    return String.format("workflowId: %s, state: %s, explanation: %s", workflowInstanceId, state, explanation);
  }

}
