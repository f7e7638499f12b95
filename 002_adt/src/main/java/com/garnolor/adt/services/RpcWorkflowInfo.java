/*
 * Carries a workflow's id, name and description to remote callers, optionally with the run
 * instances of that workflow, each pairing an instance id with an execution status. Instances are
 * collected lazily through addInstanceInfo, so the list stays null until the first one is added,
 * and RpcWorkflowService.listRunningWorkflows relies on that null to add a workflow to its result
 * only once.
 */
package com.garnolor.adt.services;

import com.garnolor.adt.core.EwfExecutionStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Entity for storing workflow information for the remote server.
 */
public class RpcWorkflowInfo {

  private String workflowId;
  private String workflowName;
  private String description;
  private List<RpcWorkflowInstanceInfo> instances;
  
  /**
   * Shared zero-length array passed to toArray, which then allocates a correctly typed array of
   * the list's size.
   */
  private static final RpcWorkflowInstanceInfo[] EMPTY_INSTANCES = new RpcWorkflowInstanceInfo[]{};

  /** Default CTOR required for RMI. */
  public RpcWorkflowInfo() {
  }
  
  public RpcWorkflowInfo(String id, String name, String description){
    this.workflowId = id;
    this.workflowName = name;
    this.description = description;
  }

  public String getWorkflowId() {
    return workflowId;
  }

  public void setWorkflowId(String workflowId) {
    this.workflowId = workflowId;
  }

  public String getName() {
    return workflowName;
  }

  public void setName(String name) {
    this.workflowName = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
  
  /**
   * Creates the list on first use; each call appends, so adding the same instance id twice gives
   * two entries.
   */
  public void addInstanceInfo(String instanceId, EwfExecutionStatus status){
    if(instances==null){
      instances = new ArrayList<>();
    }
    instances.add(new RpcWorkflowInstanceInfo(instanceId, status));
  }

  public RpcWorkflowInstanceInfo[] getInstances() {
    // Returns a new array on each call; null when nothing was ever added or set, an empty array
    // only if setInstances received one.
    return instances!=null?instances.toArray(EMPTY_INSTANCES):null;
  }

  /**
   * Copies into a mutable ArrayList so later addInstanceInfo calls still work; a null argument
   * makes Arrays.asList throw.
   */
  public void setInstances(RpcWorkflowInstanceInfo[] instances) {
    this.instances = new ArrayList<>(Arrays.asList(instances));
  }
  
  /**
   * One run instance: its id and the status recorded when it was added.
   */
  public static class RpcWorkflowInstanceInfo{
    private String instanceId;
    private EwfExecutionStatus status;
    
    public RpcWorkflowInstanceInfo() {
    }
    public RpcWorkflowInstanceInfo(String id, EwfExecutionStatus s){
      this.instanceId = id;
      this.status = s;
    }
    public String getInstanceId() {
      return instanceId;
    }
    public void setInstanceId(String instanceId) {
      this.instanceId = instanceId;
    }
    public EwfExecutionStatus getStatus() {
      return status;
    }
    public void setStatus(EwfExecutionStatus status) {
      this.status = status;
    }
  }

}
