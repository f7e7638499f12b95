/*
 * Starts workflows on their own threads and keeps a handle for each started instance so that a
 * later call can stop it. runWorkflow maps the workflow name to a file under the environment's
 * file-system root. It takes the next per-file invocation number from the environment's
 * IThreadRegister service, builds a state-file path from that number, and passes everything to
 * runWorkflowAsync, which registers the thread, starts it and blocks until it reports that it is
 * running. The execution setup is stored under "namePath_number", the id that stopWorkflow later
 * looks up. The map is guarded by this object's monitor because runWorkflow and stopWorkflow may
 * run on different threads.
 */
package com.garnolor.adt.runtime;

import com.garnolor.adt.core.EwfNamedSourceTools;
import com.garnolor.adt.core.IEwfEnvironment;
import com.garnolor.adt.internal.core.runtime.EwfExecution;
import com.garnolor.adt.internal.core.runtime.EwfWorkflowTools;
import com.garnolor.adt.internal.core.runtime.IEwfTaskPlannerListener;
import com.garnolor.adt.variables.VarValue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ProcessorWorkflowInvocationService implements IWorkflowInvocationService {
	/**
	 * Keyed by the instance id that runWorkflow returns; it is read and written only inside
	 * synchronized (this).
	 */
	private Map<String, EwfWorkflowTools.ExecutionSetup> workflowInstanceIdToExecutionSetup = new HashMap<String, EwfWorkflowTools.ExecutionSetup>();
	
	private IEwfEnvironment environment;
	public ProcessorWorkflowInvocationService(IEwfEnvironment environment) {
		super();
		this.environment = environment;
	}
	
	/**
	 * The state file sits beside the workflow file; for workflow "flows/load" and invocation 3 it
	 * is "flows/load_3.wis".
	 */
	private File resolveStateFile(File workflow, int invocationId) {
		return new File(workflow.getParentFile(), workflow.getName()+"_"+invocationId+".wis");
	}

	@Override
	public boolean removeDeferred(String wfId) {
		return false;
	}

	@Override
	public WorkflowInvocationInfo runWorkflow(String workflowName, Map<String, VarValue> variables, IEwfTaskPlannerListener plannerListener,String userName) {
		String namePath=new EwfNamedSourceTools.EwfWorkflowPath(workflowName).getNamePath();
		File workflow=new File(environment.getFileSystemRoot(), namePath);
		// Ids are counted per workflow file and start at 1, so the returned instance id carries the
		// workflow path to stay unique across workflows.
		int invocationId=getInvocatedId(workflow);
		EwfWorkflowTools.ExecutionSetup executionSetup;
		try {
			executionSetup = runWorkflowAsync(workflow, resolveStateFile(workflow, invocationId),environment, variables, true,plannerListener);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Uses the same number as the state file, prefixed by the name path, e.g. "flows/load_3"
		// for the third invocation.
		String invocationIdString=namePath+"_"+invocationId;
		synchronized (this) {
			workflowInstanceIdToExecutionSetup.put(invocationIdString, executionSetup);
		}
		return new WorkflowInvocationInfo(invocationIdString,WorkflowInvocationInfo.WorkflowInvocationState.STARTED);
	}

	
	@Override
	public void stopWorkflow(String workflowInstanceId) {
		EwfWorkflowTools.ExecutionSetup executionSetup;
		synchronized (this) {
			executionSetup = workflowInstanceIdToExecutionSetup.get(workflowInstanceId);
		}
		// Unknown ids are ignored, and only EwfExecution instances can be stopped; stopAsync is
		// called after the lock is released.
		if (executionSetup!=null&&executionSetup.getExecutionInstance() instanceof EwfExecution) {
			((EwfExecution)executionSetup.getExecutionInstance()).stopAsync();
		}
	}

	private int getInvocatedId(File workflow) {
		IThreadRegister threadRunner=getThreadRunner();
		return threadRunner.getInvokedId(workflow);
		
	}
	private EwfWorkflowTools.ExecutionSetup runWorkflowAsync(File workflow, File file, IEwfEnvironment env,Map<String, VarValue> variables, boolean logToConsole, IEwfTaskPlannerListener plannerListener) throws Exception {
		Boolean[] startLock = new Boolean[1];
		// startLock is shared with the new thread, which must set its element to TRUE and notify
		// on it before the wait below can end.
		EwfWorkflowTools.ExecutionSetup  es = EwfWorkflowTools.createWorkflowRunThread(workflow.getName(), InvokedEnviroment.createInvokedEnviroment(env,workflow), workflow, file, variables,logToConsole, startLock);
		// The listener is attached before the thread starts, so it is already in place when
		// execution begins.
		if (plannerListener!=null){
			es.getExecutionInstance().addPlannerListener(plannerListener);
		}
		// The thread is registered before it starts, so IThreadRegister.finishAll can also join
		// it.
		registerThread(es.getThread());
		es.getThread().start();
		// wait until the started thread signals it is running
		synchronized (startLock) {
			// The loop rechecks the flag, so a spurious wakeup does not end the wait, and a flag
			// that is already TRUE skips waiting entirely.
			while (!Boolean.TRUE.equals(startLock[0])) {
				startLock.wait();
			}
		}
		return es;
	}

	private void registerThread(Thread invokedThread) {
		IThreadRegister threadRunner=getThreadRunner();
		threadRunner.registerTread(invokedThread);
		
	}

	private IThreadRegister getThreadRunner() {
		// Both id allocation and thread registration go through here, so if the service is
		// missing, runWorkflow fails before any thread starts.
		IThreadRegister threadRunner = environment.getService(IThreadRegister.class);
		if (threadRunner==null) {
			throw new RuntimeException("Cannot get Thread register service");
		}
		return threadRunner;
	}

	@Override
	public boolean supportParallel() {
		return false;
	}

	@Override
	public boolean supportNamedSources() {
		return false;
	}

}
