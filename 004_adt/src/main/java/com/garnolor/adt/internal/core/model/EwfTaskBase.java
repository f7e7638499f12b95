/*
 * Shared base for workflow tasks that holds the id, priority, executable configuration and
 * resource requests. updateResourceRequests derives the demand map from the request array; it runs
 * in the constructor and in onPropertiesChanged, and setResources alone does not refresh the map.
 * validate checks generic bean rules, id characters, an obsolete executable, a negative priority,
 * and each resource request against the resources manager taken from the context. Each problem
 * becomes an error message instead of an exception.
 */
package com.garnolor.adt.internal.core.model;

import com.garnolor.adt.core.IEwfTask;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.internal.core.model.validation.IEwfValidationContext;
import com.garnolor.adt.internal.core.model.validation.WorkflowValidationContext;
import com.garnolor.adt.internal.core.resource.IEwfResourcesManager;
import com.garnolor.adt.internal.core.resource.impl.EwfResourceInfo;
import com.garnolor.adt.internal.core.runtime.services.EwfTaskResourceRequestBean;
import com.garnolor.adt.tools.EwfFileTools;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.Obsolete;
import com.garnolor.dqc.commons.annotations.PropertyTab;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.model.validation.ValidationUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for task implementations.
 */
public abstract class EwfTaskBase implements IEwfTask {

	/**
	 * Maps resource to its request in units
	 */
	protected final Map<String, Integer> demand = new HashMap<String, Integer>();

	/**
	 * Configuration of task's executable
	 */
	protected final IEwfTaskExecutableConfig executable;
	
    /**
     * Priority of this task.
     */
	private int priority;
	
	/**
	 * Identifies task in workflow
	 */
	private String id;
	
	/**
	 * Resources requests of this task.
	 */
	private EwfTaskResourceRequestBean[] requests;
	
	public EwfTaskBase(String id, int priority, IEwfTaskExecutableConfig executable, EwfTaskResourceRequestBean[] requests) {
		this.id = id;
		this.priority = priority;
		this.executable = executable;
		this.requests = requests;
		// demand is filled here, so subclasses find it populated once the super call returns.
		updateResourceRequests();
	}

	@Override
	@DisplayPriority(priority = 1)
	@Required
	public String getId() {
		return id;
	}
	
	public void setId(String anId) {
		this.id = anId;
	}

	@Override
	public Map<String, Integer> getResourcesDemand() {
		// Read-only view; later rebuilds of demand by updateResourceRequests show through it.
		return Collections.unmodifiableMap(demand);
	}

	/**
	 * Validates this element in given validation context.
	 * 
	 * @param context validation context to use
	 */
	public void validate(IValidationContext context) {
		PathContext path = new PathContext();
		ValidationUtils.validateRecursive(this, path, context);
		validateIdChars(id, context, path.addProperty("id"));

		// check if executable is not obsolete
		if ((executable != null) && (executable.getClass().getAnnotation(Obsolete.class) != null)) {
			context.addMessage(Severity.ERROR, "wf.validate.task.obsolete", null, path.addProperty("executable"));
		}

		// validate priority
		int priority = getPriority();
		// Read through getPriority rather than the field, so any subclass override is what gets
		// checked; zero passes.
		if (priority < 0) {
			context.addMessage(Severity.ERROR, "wf.validate.priority.invalid", new Object[]{getPriority()}, path.addProperty("priority"));
		}
		
		// validate resource requirements
		if (requests != null) {
		    PathContext resourcesPath = path.addProperty("resources");
		    // The manager comes from the context adapter and is consulted only for requests with a
		    // non-null id; a request with a null id is checked only for negative units.
		    IEwfResourcesManager resManager = (IEwfResourcesManager) context.getAdapter(IEwfResourcesManager.class);
		    for (int i = 0; i < requests.length; i++) {
		        PathContext resourcePath = resourcesPath.addIndex(i);
		        String resId = requests[i].getId();
		        int amount = requests[i].getUnits();
		        if (amount < 0) {
		            context.addMessage(Severity.ERROR, "wf.validate.task.resourceRequest.invalidValueLow", new Object[]{resId, amount}, resourcePath.addProperty("units"));
		        }
		        
		        if (resId != null) {
	                if (!resManager.containsResource(resId)) {
	                    context.addMessage(Severity.ERROR, "wf.validate.task.unknownResourceRequest", new Object[]{resId}, resourcePath.addProperty("id"));
	                } else {
	                    EwfResourceInfo resInfo = resManager.getResourceInfo(resId);
	                    int maxAmount = resInfo.getMaxUnits();
	                    // A maximum of zero means no limit: it becomes Integer.MAX_VALUE, which no
	                    // amount can exceed. With maxUnits 4, a request for 5 units is reported as
	                    // too high; with maxUnits 0 it passes.
	                    if (maxAmount == 0) {
	                        maxAmount = Integer.MAX_VALUE;
	                    }
	                    if (amount > maxAmount) {
	                        context.addMessage(Severity.ERROR, "wf.validate.task.resourceRequest.invalidValueHigh", new Object[]{resId, amount, maxAmount}, resourcePath.addProperty("units"));
	                    }
	                }
		        }
		    }
		}
	}

	@Override
	public void validate(IEwfValidationContext context) {
		// Wraps the workflow context together with this task in a WorkflowValidationContext and
		// runs the same checks as the other overload.
		WorkflowValidationContext taskContext = new WorkflowValidationContext(this, context);
		validate(taskContext);
	}
	
	@Override
    @DisplayPriority(priority = 15)
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
        this.priority = priority;
    }

	@Override
	@Required
	public IEwfTaskExecutableConfig getExecutable() {
		return executable;
	}
	
	public void onPropertiesChanged() {
		// Call this after setResources so that getResourcesDemand reflects the new requests.
		updateResourceRequests();
	}
	
	@PropertyTab(value = "wc.menu.workflows.resources", priority = 120)
	@Expanded 
	public EwfTaskResourceRequestBean[] getResources() {
		return requests;
	}

	public void setResources(EwfTaskResourceRequestBean[] resources) {
		this.requests = resources;
	}

	/**
	 * Rebuilds demand from scratch: when two requests share an id, the later one's units win, and
	 * a null array leaves demand empty.
	 */
	private void updateResourceRequests() {
		demand.clear();
		if (requests != null) {
			for (EwfTaskResourceRequestBean trb : requests) {
				demand.put(trb.getId(), trb.getUnits());
			}
		}
	}
	
	/**
	 * Checks characters in <code>id</code>. Problems are added into <code>context</code>
	 * in <code>path</code>.
	 * 
	 * @param id			checked task id.
	 * @param context		context holding validation results.
	 * @param path			path to task id.
	 */
	private void validateIdChars(String id, IValidationContext context, PathContext path) {
		// A null id gets no character check here; otherwise one error is added for each character
		// that validateName returns, so an id with two bad characters gets two messages.
		if (id == null) {
			return;
		}
		char[] invalid = EwfFileTools.validateName(id);
		if (invalid != null) {
			for (char c : invalid) {
				context.addMessage(Severity.ERROR, "wf.validate.invalidIdChar", new Object[]{id, c}, path);
			}
		}
	}
}
