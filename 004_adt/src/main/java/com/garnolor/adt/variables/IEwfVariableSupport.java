package com.garnolor.adt.variables;

import com.garnolor.dqc.expressions.model.data.IObject;

import java.util.Map;

/**
 * Interface for variable maintenance.
 *
 */
public interface IEwfVariableSupport extends IEwfVariableReadSupport {
    /**
     * Sets value of the global variable.
     *
     * @param key
     *            key
     * @param value
     *            value
     */
    public void setVariableValue(String key, VarValue value);

    /**
     * Registers value of variables.
     *
     * @param map
     *            map
     */
    public void addVariables(Map<String, VarValue> map);

    /**
     * Returns map of global (application level) variables.
     *
     * @return variable map
     */
    public Map<String, VarValue> getVariables();

    /**
     * Sets value of step variable.
     *
     * @param context
     *            curent context
     * @param key
     *            key
     * @param value
     *            value
     */
    public void setTaskVariable(String context, String key, VarValue value);

    /**
     * Adds a map of task variables.
     *
     * @param context
     *            context
     * @param map
     *            variables to add
     */
    public void addTaskVariables(String context, Map<String, VarValue> map);

    /**
     * Creates an instance of {@link IObject} to store general variable values.
     *
     * @return newly created {@link IObject} instance
     */
    public IObject createEvalObject();
}
