/*
 * Plugin start hook that registers one validator for each of two workflow annotations with
 * ValidationUtils, so that getters marked WorkflowExpression or WorkflowId are checked by the
 * matching validator.
 */
package com.garnolor.adt;

import com.garnolor.adt.internal.core.model.validation.WorkflowExpressionValidator;
import com.garnolor.adt.internal.core.model.validation.WorkflowIdValidator;
import com.garnolor.dqc.commons.plugin.IPluginStartupClass;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.annotations.WorkflowId;
import com.garnolor.dqc.model.validation.ValidationUtils;

/**
 * Workflow plugin startup class - registers the workflow validators.
 */
public class WorkflowStartupClass implements IPluginStartupClass {

    @Override
    public void pluginStart(PluginConfiguration config) {
        // Both registrations run on every pluginStart call, and the config argument is not read.
        ValidationUtils.registerValidator(WorkflowExpression.class, new WorkflowExpressionValidator());
        ValidationUtils.registerValidator(WorkflowId.class, new WorkflowIdValidator());
    }

}
