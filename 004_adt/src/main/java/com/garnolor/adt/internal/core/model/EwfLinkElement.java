/*
 * Link between two workflow tasks, set up through the define methods and validated later. Problems
 * found while building it are kept as messages. validate replays them into the validation context
 * and also checks the condition as a boolean expression.
 */
package com.garnolor.adt.internal.core.model;

import com.garnolor.adt.core.EwfLinkType;
import com.garnolor.adt.core.IEwfLink;
import com.garnolor.adt.core.IEwfTask;
import com.garnolor.adt.internal.core.model.validation.IEwfValidationContext;
import com.garnolor.adt.internal.core.model.validation.Message;
import com.garnolor.adt.internal.core.model.validation.WorkflowExpressionValidator;
import com.garnolor.adt.internal.core.model.validation.WorkflowValidationContext;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.Invisible;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.validation.PathContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Link in EWF workflow.
 */
@DisplayName("wf.label.link")
public class EwfLinkElement implements IEwfLink {
	private IEwfTask sourceTask;
	private IEwfTask targetTask;

	private String sExpression;

	private boolean disabled;

	/**
	 * Stays NORMAL unless defineType is called with a parsed type.
	 */
	private EwfLinkType type = EwfLinkType.NORMAL;

    /**
     * Never cleared, so each validate call reports every stored message again.
     */
    private List<Message> messages = new ArrayList<Message>();

	public EwfLinkElement() {
	}

	public void defineSourceTask(IEwfTask sourceTask) {
		this.sourceTask = sourceTask;
	}

	public void defineTargetTask(IEwfTask targetTask) {
		this.targetTask = targetTask;
	}

	/**
	 * Whitespace-only text becomes null, and surrounding spaces are dropped, so "  a > 1 " is
	 * stored as "a > 1".
	 */
	public void defineCondition(String condition) {
		sExpression = StringUtil.trimToNull(condition);
	}

	public void setCondition(String condition) {
	    // Delegates so the same trimming applies whichever setter is used.
	    defineCondition(condition);
	}

	public void defineType(EwfLinkType type) {
		this.type = type;
	}

	@Override
	public IEwfTask getSource() {
		return sourceTask;
	}

	@Override
	public IEwfTask getTarget() {
		return targetTask;
	}

	@Override
    @Invisible
	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
	    this.disabled = disabled;
	}

	@Override
	public void validate(IEwfValidationContext context) {
		// initialize validation context
		PathContext path = new PathContext();
		WorkflowValidationContext linkContext = new WorkflowValidationContext(this, context);

		// add pre-validation messages
        for (Message message : messages) {
            linkContext.addMessage(message.getSeverity(), message.getKey(), message.getParameters(), path);
        }

        // validation condition
        WorkflowExpressionValidator.validateExpression(sExpression, RuntimeDataType.valueOf(DataTypeEnum.BOOLEAN), linkContext, path.addProperty("condition"), null);
	}

    public void addMessage(Message message) {
        this.messages.add(message);
    }

	@Override
	@WorkflowExpression(returnType = DataTypeEnum.BOOLEAN)
	public String getCondition() {
		return sExpression;
	}

	@Override
	public EwfLinkType getType() {
		return type;
	}

}
