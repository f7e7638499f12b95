package com.garnolor.adt.internal.core.model;

import com.garnolor.adt.config.EwfCompensationTask;
import com.garnolor.adt.core.EwfTaskAcceptMode;
import com.garnolor.adt.core.IEwfLink;
import com.garnolor.adt.core.IEwfTask;
import com.garnolor.dqc.model.elements.steps.refs.StepMode;

/**
 * Class represents info about compensation task.
 * <p>
 * This is a hollow task implementation: apart from id, priority, executable and
 * resources it returns only empty or default values.
 */
public class EwfCompensationTaskElement extends EwfTaskBase {

	/**
	 * Only id, priority, executable and resources are copied; everything else the task config
	 * holds is ignored by this element.
	 */
	public EwfCompensationTaskElement(EwfCompensationTask task) {
		super(task.getId(), task.getPriority(), task.getExecutable(), task.getResources());
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public IEwfTask[] getCompensationTasks() {
		// Callers must expect null, not empty arrays, from these link and compensation getters.
		return null;
	}

	@Override
	public IEwfLink[] getPrerequisities() {
		return null;
	}

	@Override
	public IEwfLink[] getAffected() {
		return null;
	}

	@Override
	public EwfTaskAcceptMode getAcceptMode() {
		return null;
	}

	@Override
	public boolean isDisabled() {
		return false;
	}

	@Override
	public StepMode getMode() {
		// A compensation task always runs in normal mode and can never be disabled or bypassed.
		return StepMode.NORMAL;
	}

	@Override
	public boolean isBypassed() {
		return false;
	}

}
