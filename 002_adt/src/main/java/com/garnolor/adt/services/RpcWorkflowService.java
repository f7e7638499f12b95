/*
 * Implements the remote workflow interface on top of the server component's workflow entries, run
 * registry and deferred queue, plus a workflow invocation service. Run requests turn string
 * name/value pairs into variables and hand them to the invocation service. Status queries look in
 * the run registry first and fall back to the deferred queue. The listing methods walk the
 * workflow entries and build RpcWorkflowInfo objects, and the running-list variants also attach
 * run instances from the registry.
 */
package com.garnolor.adt.services;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.model.workflow.WorkflowEntry;
import com.garnolor.adt.persistence.EwfColumnType;
import com.garnolor.adt.persistence.EwfOrderDefinition;
import com.garnolor.adt.runtime.IWorkflowInvocationService;
import com.garnolor.adt.runtime.WorkflowInvocationInfo;
import com.garnolor.adt.runtime.instance.DeferredWorkflowQueue;
import com.garnolor.adt.runtime.instance.EwfWorkflowRuntimeInstance;
import com.garnolor.adt.runtime.instance.WorkflowRuntimeInstanceRegistry;
import com.garnolor.adt.runtime.state.storage.DeferredWorkflowModel;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.adt.web.WorkflowServerComponentInstance;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * RPC service that allows to access ADT workflow functionality.
 *
 * @see IRemoteWorkflowService
 *
 */
public class RpcWorkflowService implements IRemoteWorkflowService {

  private static final RpcWorkflowInfo[] EMPTY_WORKFLOW_INFO = new RpcWorkflowInfo[]{};
  /**
   * Statuses that listRunningWorkflows treats as running: running and stopping instances.
   */
  private static final Set<EwfExecutionStatus> RUNNING_STATES = new HashSet<>();
  
  static{
    RUNNING_STATES.add(EwfExecutionStatus.RUNNING);
    RUNNING_STATES.add(EwfExecutionStatus.STOPPING);
  }
  

  private WorkflowServerComponentInstance component;
  private final IWorkflowInvocationService invocationService;

  /** Constructor. */
  public RpcWorkflowService(WorkflowServerComponentInstance component, IWorkflowInvocationService invocationService) {
      super();
      this.component = component;
      this.invocationService = invocationService;
  }

  /** {@inheritDoc} */
  @Override
  public RpcWorkflowInvocationInfo runWorkflow(String wfId, String[][] params) {
    // Each row needs at least a name and a value; a shorter row throws
    // ArrayIndexOutOfBoundsException, extra elements are ignored, and a repeated name keeps its
    // last value, so {{"a","1"},{"a","2"}} yields a=2.
    Map<String, VarValue> variables = new HashMap<String, VarValue>();
    for(String[] var : params){
      variables.put(var[0], new VarValue(var[1]));
    }
    // No listener and no user name are passed, so this service does not follow the run's end;
    // callers poll getWorkflowStatus with the returned instance id.
    WorkflowInvocationInfo info = invocationService.runWorkflow(wfId, variables, null, null);
    return new RpcWorkflowInvocationInfo(info);
  }

  /** {@inheritDoc} */
  @Override
  public EwfExecutionStatus getWorkflowStatus(String instanceId) throws RemoteException {
    // An id missing from the run registry may still be waiting in the deferred queue and is then
    // reported as NOT_RUN; an id found in neither place becomes a RemoteException.
    EwfWorkflowRuntimeInstance ewfwri = component.getRunRegistry().getInstance(instanceId);
    
    if(ewfwri== null){
      DeferredWorkflowModel dwm = findDeferedWorkflowModel(instanceId);
      if(dwm!=null){
        return EwfExecutionStatus.NOT_RUN;
      }
      
      throw new RemoteException("instance with id '"+instanceId+"' not found");
    }
    EwfExecutionStatus s = component.getRunRegistry().getWorkflowInstanceStatus(instanceId);
    return s;
  }

  /**
   * Linear scan over the queue's current listing; returns the first model whose instance id equals
   * instanceId, or null.
   */
  private DeferredWorkflowModel findDeferedWorkflowModel(String instanceId){
    DeferredWorkflowQueue deferredWorkflowQueue = component.getDeferredWorkflowQueue();
    DeferredWorkflowModel[] dwmArr = deferredWorkflowQueue.listDeferredWorkflows();
    for(DeferredWorkflowModel dwm:dwmArr){
      if(instanceId.equals(dwm.getWorkflowInstanceId())){
        return dwm;
      }
    }
    return null;
  }
  
  /** {@inheritDoc} */
  @Override
  public RpcWorkflowInfo[] listWorkflows() {
 
    List<RpcWorkflowInfo> list = new ArrayList<RpcWorkflowInfo>();
    for(WorkflowEntry entry:component.getWorkflowEntries(true)){
      // An entry without a loaded workflow is still listed, with a placeholder name and a null
      // description, so callers see every entry.
      if(entry.getWorkflow()==null){
        list.add(new RpcWorkflowInfo(entry.getId(), "[There is no name or description available, workflow is in error state.]", null));
      }else{
        list.add(new RpcWorkflowInfo(entry.getId(), entry.getWorkflow().getName(), entry.getWorkflow().getDescription()));
      }
    }
    return list.toArray(EMPTY_WORKFLOW_INFO);
  }
  
  
  /** {@inheritDoc} */
  @Override
  public RpcWorkflowInfo[] listRunningWorkflows() {
    List<RpcWorkflowInfo> list = new ArrayList<RpcWorkflowInfo>();
    final WorkflowRuntimeInstanceRegistry registry = component.getRunRegistry();
    // Only entries with a loaded workflow take part; the registry invokes the callback for each of
    // its instances whose status is in RUNNING_STATES, ordered by the STARTED column.
    for(WorkflowEntry entry:component.getWorkflowEntries(true)){
      if(entry.getWorkflow()!=null){
        final RpcWorkflowInfo info = new RpcWorkflowInfo(entry.getId(), entry.getWorkflow().getName(), entry.getWorkflow().getDescription());
        
        registry.getInstancesOfWorkflowInStates(
            storage -> {
              // the workflow is listed once, on its first running instance
              if(info.getInstances()==null){
                // getInstances stays null until the first addInstanceInfo, so the info is added to
                // the list exactly once, and workflows with no running instance are left out.
                list.add(info);
              }
              // The status is read again from the registry by instance id rather than taken from
              // the storage object.
              info.addInstanceInfo(storage.getId(), registry.getWorkflowInstanceStatus(storage.getId()));
            }
            , entry.getId(), RUNNING_STATES, new EwfOrderDefinition(EwfColumnType.STARTED, true), null);
      }
    }
    return list.toArray(EMPTY_WORKFLOW_INFO);
  }

  public RpcWorkflowInfo[] listRunningWorkflowsById(String wfId) {
    List<RpcWorkflowInfo> list = new ArrayList<RpcWorkflowInfo>();
    final WorkflowRuntimeInstanceRegistry registry = component.getRunRegistry();
    for(WorkflowEntry entry:component.getWorkflowEntries(true)){
      // Matches the id case-insensitively; unlike listRunningWorkflows, the matching workflow is
      // added even with no active instances, and its instances then stay null.
      if(entry.getWorkflow()!=null && wfId.equalsIgnoreCase(entry.getId())){
        final RpcWorkflowInfo info = new RpcWorkflowInfo(entry.getId(), entry.getWorkflow().getName(), entry.getWorkflow().getDescription());
        
        // Active instances come straight from the registry and are not filtered by RUNNING_STATES.
        List<EwfWorkflowRuntimeInstance> l = registry.getActiveInstancesOfWorkflow(entry.getId());
        if(!l.isEmpty()){
          for(EwfWorkflowRuntimeInstance inst:l){
            info.addInstanceInfo(inst.getInstanceId(), registry.getWorkflowInstanceStatus(inst.getInstanceId()));
          }
        }
        
        list.add(info);
      }
    }
    return list.toArray(EMPTY_WORKFLOW_INFO);
  }
}
