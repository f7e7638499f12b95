/*
 * Presents a finished or stored workflow execution as a read-only IEwfExecution built from a
 * WorkflowEntry and its WorkflowPersistModel. The constructor snapshots task states into two maps
 * unless the stored configuration has changed. Most queries read the model directly. Resume info
 * is computed on first request and cached. run and stop throw, and listing a task's resource files
 * hides runtime-configuration XML unless a server environment allows it.
 */
package com.garnolor.adt.runtime.instance.persist;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.core.EwfLinkEvaluation;
import com.garnolor.adt.core.EwfResumeInfo;
import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.adt.core.IEwfEnvironment;
import com.garnolor.adt.core.IEwfExecution;
import com.garnolor.adt.core.IEwfExecutionContext;
import com.garnolor.adt.core.IEwfExecutionWorkflow;
import com.garnolor.adt.core.IEwfHostInfo;
import com.garnolor.adt.core.IEwfTask;
import com.garnolor.adt.core.IEwfTaskState;
import com.garnolor.adt.internal.core.runtime.EwfTaskExecutionContext;
import com.garnolor.adt.internal.core.runtime.EwfWorkflowTools;
import com.garnolor.adt.internal.core.runtime.IEwfTaskPlannerListener;
import com.garnolor.adt.model.persistence.LinkEvaluationModel;
import com.garnolor.adt.model.persistence.TaskPersistModel;
import com.garnolor.adt.model.persistence.WorkflowPersistModel;
import com.garnolor.adt.model.workflow.WorkflowEntry;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.adt.web.WorkflowServerComponentInstance;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Represents persisted {@link IEwfExecution}. Operations are restricted from execution, but reading is provided.
 */
public class StoredEwfExecution implements IEwfExecution {
	private static final String MSG_INVALID_OPERATION = "invalid operation";
	private final WorkflowEntry wfEntry;
	/**
	 * States of the workflow's top-level tasks. compMap holds their compensation tasks. Both maps
	 * stay empty when the configuration changed.
	 */
	private final Map<String, IEwfTaskState> taskMap = new HashMap<>();
	private final Map<String, IEwfTaskState> compMap = new HashMap<>();
	private final WorkflowPersistModel model;
	private final IEwfEnvironment environment;
	private final IEwfHostInfo hostInfo;
	/**
	 * Cached by ensureResumeInfo on first use and reused after that.
	 */
	private EwfResumeInfo ri = null;

	public StoredEwfExecution(WorkflowEntry entry, WorkflowPersistModel model, IEwfEnvironment environment) {
		this.wfEntry = entry;
		this.model = model;
		this.environment = environment;
		this.hostInfo = new StoredEwfHostInfo(model);

		// When the configuration changed, no task states are built. getTaskStateById then returns
		// null for every id and getTaskStates returns an empty array.
		if (!model.isConfigChanged()) {
			for (IEwfTask task : entry.getWorkflow().getTasks()) {
				// Strict lookup: a top-level task with no stored model throws
				// IllegalStateException and aborts construction.
				taskMap.put(task.getId(), createTaskState(task, model.findTaskModel(task.getId()), true));
				// Compensation tasks are collected per top-level task into one shared map. A
				// repeated id overwrites the earlier entry.
				initCompTasks(task.getCompensationTasks(), model);
			}
		}
	}
	
	private void initCompTasks(IEwfTask[] compTasks, WorkflowPersistModel model) {
		if ((compTasks == null) || (compTasks.length == 0)) {
			return;
		}
		
		for (IEwfTask task : compTasks) {
			compMap.put(task.getId(), createTaskState(task, model.findTaskModel(task.getId()), false));
		}
	}
	
	/**
	 * A missing stored model is an error when strict. Otherwise the task gets UNKNOWN status with
	 * null start and stop dates.
	 */
	private StoredTaskState createTaskState(IEwfTask task, TaskPersistModel taskStateModel, boolean strict) {
		if (taskStateModel == null) {
			if (strict) {
				throw new IllegalStateException("Cannot state '"+task.getId()+"': WF-config do not match stored instance");
			}
			return new StoredTaskState(task, EwfTaskStatus.UNKNOWN, null, null);
		}
		
		return new StoredTaskState(task, taskStateModel.getState(), taskStateModel.getStarted(), taskStateModel.getStopped());
	}

	public void addPlannerListener(IEwfTaskPlannerListener listener) {
		// do nothing
	}

	@Override
	public EwfExecutionStatus getStatus() {
		return model.getState();
	}

	@Override
	public IEwfTaskState getTaskState(IEwfTask task) {
		return getTaskStateById(task.getId());
	}

	@Override
	public IEwfTaskState getTaskStateById(String taskId) {
		// Top-level tasks are checked first, so an id present in both maps resolves to the
		// top-level state.
		IEwfTaskState state = taskMap.get(taskId);
		if (state == null) {
			state = compMap.get(taskId);
		}
		return state;
	}

	/**
	 * Returns only top-level task states. Compensation states are reachable only by id.
	 */
	public IEwfTaskState[] getTaskStates() {
		Collection<IEwfTaskState> c = taskMap.values();
		return c.toArray(new IEwfTaskState[] {});
	}

	@Override
	public IEwfExecutionWorkflow getWorkflow() {
		return wfEntry.getWorkflow();
	}

	@Override
	public String getWorkflowId() {
		return wfEntry.getId();
	}

	@Override
	public File[] listResourcesForTask(String taskId) {
		// Resources are located through the environment using the stored instance id, and
		// runtime-configuration files are then filtered out.
		File[] files = EwfTaskExecutionContext.listResources(environment, getInstanceId(), taskId);
		return excludeRuntimeConfiguration(files);
	}

	/**
	 * Parses the whole file as XML and is true only when the root tag is exactly
	 * runtimeConfiguration. The stream is closed by try-with-resources even when parsing fails.
	 */
	protected static boolean isRuntimeConfig(File file) throws IOException, SAXException {
		try (FileInputStream in = new FileInputStream(file)) {
			Element element = XmlDomUtil.createRootElementFromStream(in);
			return element.getTagName().equals("runtimeConfiguration");
		}
	}
	
	public boolean showRuntimeConfig() {
		// Only the server environment can turn the display on. Any other environment hides
		// runtime-configuration files.
		if (this.environment instanceof WorkflowServerComponentInstance.EwfServerEnvironment) {
			WorkflowServerComponentInstance.EwfServerEnvironment instance = (WorkflowServerComponentInstance.EwfServerEnvironment) environment;
			return instance.showRuntimeConfig();
		}
		else return false;
	}

	public File[] excludeRuntimeConfiguration(File[] files) {
		if (showRuntimeConfig()) {
			return files;
		}
		else {
			// files that cannot be read or parsed are kept
			return Arrays.asList(files).stream().filter(file -> {
				try {
					return !isRuntimeConfig(file);
				} catch (IOException|SAXException e) {
					return true;
				}
			}).toArray(File[]::new);
		}
	}

	public void removePlannerListener(IEwfTaskPlannerListener listener) {
		// do nothing
	}

	/**
	 * Execution is refused on a stored instance, as is stop below.
	 */
	public void run() {
		throw new IllegalStateException(MSG_INVALID_OPERATION);
	}

	@Override
	public void stop() {
		throw new IllegalStateException("operation not supported");
	}

	@Override
	public boolean isConfigChanged() {
		return model.isConfigChanged();
	}
	
	private static class StoredTaskState implements IEwfTaskState {
		private final IEwfTask task;
		private final EwfTaskStatus status;
		private final Date startedAt;
		private final Date stoppedAt;
		
		private StoredTaskState(IEwfTask task, EwfTaskStatus status, Date startedAt, Date stoppedAt) {
			this.status = status;
			this.task = task;
			this.startedAt = startedAt;
			this.stoppedAt = stoppedAt;
		}

		@Override
		public EwfTaskStatus getStatus() {
			return status;
		}

		public IEwfTask getTask() {
			return task;
		}

		@Override
		public Date getStartedAt() {
			return startedAt;
		}

		@Override
		public Date getStoppedAt() {
			return stoppedAt;
		}
	}

	@Override
	public boolean isActive() {
		// A stored instance is never reported as active.
		return false;
	}
	
	/**
	 * findResumableTaskIds runs at most once per object. Later calls return the cached result.
	 */
	private void ensureResumeInfo() {
		if (ri == null) {
			ri = EwfWorkflowTools.findResumableTaskIds(model, wfEntry.getWorkflow());
		}
	}

	public boolean isResumable() {
		ensureResumeInfo();
		return ri.isResumable();
	}

	public EwfResumeInfo getResumeInfo() {
		ensureResumeInfo();
		return ri;
	}

	@Override
	public boolean isForcedResume() {
		return model.isForcedResume();
	}

	@Override
	public IEwfExecutionContext getContext() {
		// There is no live execution context, so callers must handle null.
		return null;
	}

	@Override
	public Date getStarted() {
		return model.getStarted();
	}

	@Override
	public Date getFinished() {
		return model.getStopped();
	}

	@Override
	public String getResumeId() {
		// Returns null regardless of what the stored model contains.
		return null;
	}
	
	@Override
	public String getUserName() {
		// The user name is derived from the stored workflow variables.
		return EwfWorkflowTools.getUserName(model.getWfVariables());
	}

	@Override
	public EwfLinkEvaluation getLinkEvaluationState(String linkFrom, String linkTo) {
		LinkEvaluationModel evalModel = model.findLinkEvaluation(linkFrom, linkTo);
		// Null when no evaluation is stored for this link pair.
		return (evalModel != null) ? evalModel.getState() : null;
	}

	@Override
	public String getTaskException(String taskId) {
		TaskPersistModel taskModel = model.findTaskModel(taskId);
		// Reads the model directly, so it works even when the configuration changed and the task
		// maps are empty. It returns null for an unknown task id.
		return (taskModel != null) ? taskModel.getException() : null;
	}

	@Override
	public Map<String, VarValue> getVariables() {
		WorkflowPersistModel.VariableModel[] vars = model.getWfVariables();
		// A new map is built on each call. Null stored variables give an empty map, and if a name
		// repeats, the later value wins.
		Map<String, VarValue> out = new HashMap<>();
		
		if(vars != null) {
			// This loop variable shadows the model field inside the loop.
			for (WorkflowPersistModel.VariableModel model : vars) {
				out.put(model.getName(), model.getValue());
			}
		}
		return out;
	}

	@Override
	public String getInstanceId() {
		return model.getId();
	}

	@Override
	public IEwfHostInfo getHostInfo() {
		return hostInfo;
	}
}
