package com.garnolor.adt.task.base;

import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

/**
 * Holds the timeout and polling interval of a waiting task as unevaluated workflow expressions
 * that must yield integers. WaitingTaskInstanceBase evaluates each of them once, in its
 * constructor, and uses the results as milliseconds.
 */
public abstract class WaitingTaskBase implements IEwfTaskExecutableConfig {

    private String pollingInterval;
    private String timeout;
    @Override
    public void validate(final IValidationContext context, PathContext path) {

    }

    @Required
    @WorkflowExpression(returnType=DataTypeEnum.INTEGER)
    public String getTimeout() {
        return timeout;
    }

    /**
     * The expression text is stored verbatim; evaluation happens only when a task instance is
     * created.
     */
    public void setTimeout(String timeoutExpression) {
        this.timeout = timeoutExpression;
    }

    @Required
    @WorkflowExpression(returnType=DataTypeEnum.INTEGER)
    public String getPollingInterval() {
        return pollingInterval;
    }

    public void setPollingInterval(final String pollingIntervalExpression) {
        this.pollingInterval = pollingIntervalExpression;
    }
}
