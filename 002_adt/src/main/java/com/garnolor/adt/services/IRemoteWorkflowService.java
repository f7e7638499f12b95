package com.garnolor.adt.services;

import com.garnolor.adt.core.EwfExecutionStatus;

import java.rmi.RemoteException;

/**
 * A RPC interface for the server component, giving access to workflows.
 */
public interface IRemoteWorkflowService {

  /**
   * Allows to run a workflow.
   *
   * @param  wfId      id of workflow to run
   * @param  params    parameters to the workflow. If workflow expects 2 parameters, you create a 2D array [] { {param1name, param1value}, {param2name, param2value}}. All values must
   *                   be strings at the present time.
   * @return           info about workflow run instance.
   */
  public RpcWorkflowInvocationInfo runWorkflow(String wfId, String[][] params);

  /**
   * Returns the status of a workflow run instance.
   *
   * @param  instanceId                  id of the workflow run instance, usually returned from run method.
   * @return                             status of the workflow
   * @throws java.rmi.RemoteException in case of exceptions
   */
  public EwfExecutionStatus getWorkflowStatus(String instanceId) throws RemoteException;

  /**
   * Returns all the available workflows.
   *
   * @return list of workflows
   */
  public RpcWorkflowInfo[] listWorkflows();

  /**
   * Returns all the runing workflows.
   *
   * @return list of runing workflows
   */
  public RpcWorkflowInfo[] listRunningWorkflows();
  
  /**
   * Lists the available workflows whose id equals wfId ignoring case, each carrying its active
   * instances. Unlike listRunningWorkflows, a matching workflow is returned even with no
   * instances, and workflows in error state are left out.
   */
  public RpcWorkflowInfo[] listRunningWorkflowsById(String wfId);
}
