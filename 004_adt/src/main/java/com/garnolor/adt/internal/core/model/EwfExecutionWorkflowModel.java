/*
 * Wraps a deserialized EwfExecutionWorkflow as the workflow model. createModel runs initialize,
 * which turns every enabled task into an EwfTaskElement and every enabled link into an
 * EwfLinkElement wired to its tasks, and then sets the workflow id. Scalar properties and variable
 * definitions are read live from the config bean. Tasks and links come from the model's own lists,
 * which the add and remove methods edit. Groups are built lazily and rebuilt after
 * onModelPropertiesChanged.
 */
package com.garnolor.adt.internal.core.model;

import com.garnolor.adt.config.EwfExecutionWorkflow;
import com.garnolor.adt.config.EwfGroup;
import com.garnolor.adt.config.EwfLink;
import com.garnolor.adt.config.EwfTask;
import com.garnolor.adt.config.EwfVariables;
import com.garnolor.adt.core.EwfLinkType;
import com.garnolor.adt.core.IEwfExecutionWorkflow;
import com.garnolor.adt.core.IEwfGroup;
import com.garnolor.adt.core.IEwfLink;
import com.garnolor.adt.core.IEwfTask;
import com.garnolor.adt.internal.core.model.validation.Message;
import com.garnolor.adt.internal.core.runtime.EwfConfigException;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.messages.Severity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Default implementation of {@link IEwfExecutionWorkflow}.
 */
public class EwfExecutionWorkflowModel implements IEwfExecutionWorkflow {

    /**
     * initialize must run before the model is returned, because getTasks and getLinks only read
     * the lists it fills; an unknown link type aborts creation with EwfConfigException.
     */
    public static IEwfExecutionWorkflow createModel(EwfExecutionWorkflow config, String wfId) throws EwfConfigException {
        EwfExecutionWorkflowModel model = new EwfExecutionWorkflowModel(config);
        model.initialize();
        model.setWorkflowId(wfId);
        return model;
    }

    private String workflowId; // uniquely identifies workflow
	private EwfExecutionWorkflow config = null;

	private List<IEwfTask> tasks = new ArrayList<IEwfTask>();
	private List<IEwfLink> links = new ArrayList<IEwfLink>();
	/**
	 * Null until ensureGroups runs; set back to null, it means rebuild on the next getGroups.
	 */
	private List<IEwfGroup> groups;

	private EwfExecutionWorkflowModel(EwfExecutionWorkflow config) {
	    this.config = config;
	}

	@Override
	public boolean continueOnFailure() {
		return config.isContinueOnFailure();
	}

	@Override
	public String getDescription() {
		return config.getDescription();
	}

	@Override
	public String getRole() {
		return config.getRole();
	}

	@Override
	public IEwfGroup[] getGroups() {
	    ensureGroups();
		return groups.toArray(new IEwfGroup[groups.size()]);
	}

	@Override
	public IEwfLink[] getLinks() {
		return links.toArray(new IEwfLink[links.size()]);
	}

	@Override
	public IEwfTask[] getTasks() {
		return tasks.toArray(new IEwfTask[tasks.size()]);
	}

	@Override
	public String getName() {
		return config.getName();
	}

	@Override
	public int getMultiplicity() {
		return config.getMultiplicity();
	}

    @Override
    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String name) {
        this.workflowId = name;
    }

	private void initialize() throws EwfConfigException {
		// init tasks
		for (EwfTask task : config.getTasks()) {
			// Disabled tasks get no element, so findTask cannot resolve them, and links or groups
			// that name them are treated as pointing at unknown tasks.
			if (!task.isDisabled()) {
				tasks.add(new EwfTaskElement(task));
			}
		}

		// init connections
        int index = 0;
		// index counts only enabled links and starts at 1: for config links [disabled, enabled,
		// enabled], the two enabled links are reported as link 1 and link 2.
		for (EwfLink link : config.getLinks()) {
			if (!link.isDisabled()) {
				index++;
				EwfLinkElement linkElement = new EwfLinkElement();
				// The link joins the model even when its endpoints are missing or unknown; these
				// problems are stored as messages on the link and appear only when the link is
				// validated.
				links.add(linkElement);
				String sFrom = StringUtil.trimToNull(link.getFrom());
				if (sFrom == null) {
					linkElement.addMessage(new Message(Severity.ERROR, "wf.validation.link.missingInput", new Object[]{index}));
				} else {
					EwfTaskElement taskElement = findTask(sFrom);
                    if (taskElement != null) {
						linkElement.defineSourceTask(taskElement);
						// Wiring goes both ways: the link points to its source task, and the task
						// lists the link among its affected links; the target side below does the
						// same with prerequisites.
						taskElement.addAffected(linkElement);
                    } else {
                        linkElement.addMessage(new Message(Severity.ERROR, "wf.validation.link.unknownInput", new Object[]{index, sFrom}));
                    }
				}

		        String sTo = StringUtil.trimToNull(link.getTo());
		        if (sTo == null) {
					linkElement.addMessage(new Message(Severity.ERROR, "wf.validation.link.missingOutput", new Object[]{index}));
		        } else {
					EwfTaskElement taskElement = findTask(sTo);
	                if (taskElement != null) {
						linkElement.defineTargetTask(taskElement);
						taskElement.addPrerequisite(linkElement);
	                } else {
	                    linkElement.addMessage(new Message(Severity.ERROR, "wf.validation.link.unknownOutput", new Object[]{index, sTo}));
	                }
		        }

				linkElement.defineCondition(link.getCondition());

				// A blank or missing type keeps the link's default NORMAL; otherwise the text is
				// upper-cased before lookup, so "normal" resolves to NORMAL.
				String linkType = StringUtil.trimToNull(link.getType());
				if (linkType != null) {
					linkType = linkType.toUpperCase();
					EwfLinkType type;
					try {
						type = EwfLinkType.valueOf(linkType);
					} catch (IllegalArgumentException e) {
						type = null;
					}
					// Unlike missing endpoints, an unknown type stops loading the whole workflow
					// instead of adding a validation message.
					if (type == null) {
						throw new EwfConfigException("Unknown link mode required: '" + linkType + "'", null);
					}
					linkElement.defineType(type);
				}
			}
		}
	}

    /**
     * Each task goes only into the first group that lists its id; later mentions, unknown ids and
     * disabled tasks are skipped silently. For groups A [t1, t2] and B [t2, t3], A gets t1 and t2,
     * and B gets only t3.
     */
    private void ensureGroups() {
        if (groups != null) {
            return;
        }

        groups = new ArrayList<IEwfGroup>();
        Set<String> alreadyInserted = new HashSet<String>();
        for (EwfGroup g : config.getGroups()) {
            EwfGroupElement groupElement = new EwfGroupElement();
            groups.add(groupElement);
            groupElement.setName(g.getName());

            for (String id : g.getTaskIds()) {
                EwfTaskElement task = findTask(id);
                if (task != null && !alreadyInserted.contains(id)) {
                    groupElement.addTask(task);
                    alreadyInserted.add(id);
                }
            }
        }
    }

	/**
	 * Linear search by exact id, returning null when nothing matches; a match is cast to
	 * EwfTaskElement, so any task found by id must be of that type.
	 */
	private EwfTaskElement findTask(String taskId) {
		for (IEwfTask task : tasks) {
			if (task.getId() != null && task.getId().equals(taskId)) {
				return (EwfTaskElement) task;
			}
		}
		return null;
	}

    @Override
    public EwfVariables.EwfInputVariable[] getInputVariableDefinitions() {
        return config.getVariables().getInput();
    }

    @Override
    public EwfVariables.EwfDerivedVariable[] getDerivedVariableDefinitions() {
        return config.getVariables().getDerived();
    }

    public void removeConnection(IEwfLink connection) {
        AssertUtil.assertTrue(links.remove(connection), "Connection not found in model.");
    }

    public void addConnection(IEwfLink connection) {
        AssertUtil.assertTrue(links.add(connection), "Connection already present in model.");
    }

    public void addTask(IEwfTask task) {
        AssertUtil.assertTrue(tasks.add(task), "Task already present in model.");
    }

    public void removeTask(IEwfTask task) {
        AssertUtil.assertTrue(tasks.remove(task), "Task not found in model.");
    }

    /**
     * Returns the underlying workflow configuration.
     *
     * @return workflow configuration
     */
    public EwfExecutionWorkflow getCoreModelProperties() {
        // Returns the live config bean, so changes made through it show in every getter that
        // delegates to it.
        return config;
    }

    /**
     * Drops cached groups so they are rebuilt on next access.
     */
    public void onModelPropertiesChanged() {
        // Only groups are invalidated; the tasks and links built by initialize are not rebuilt
        // from a changed config.
        groups = null;
    }

	@Override
	public String getFinalStateCondition() {
		return config.getFinalState();
	}
}
