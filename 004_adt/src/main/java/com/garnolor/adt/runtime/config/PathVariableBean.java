package com.garnolor.adt.runtime.config;

import com.garnolor.dqc.commons.annotations.DisplayExpression;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.model.annotations.WorkflowExpression;

/**
 * Items are shown by their name.
 */
@DisplayExpression("${name}")
public class PathVariableBean {
    private String name;
    private String value;

    @Required
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Required
    @WorkflowExpression(semiExpression = true)
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
