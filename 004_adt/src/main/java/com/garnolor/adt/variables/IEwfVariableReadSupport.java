package com.garnolor.adt.variables;

import java.util.Map;

/**
 * Expression support able to read the space of essential application variables.
 */
public interface IEwfVariableReadSupport {
    /**
     * Returns value of the given global (application level) variable.
     *
     * @param variableName
     *            variable name
     * @return value of the variable
     */
    public VarValue getVariableValue(String variableName);

    /**
     * Returns whether the global variable exists.
     *
     * @param variableName
     *            variable name
     * @return 'true' if the variable exists
     */
    public boolean hasVariable(String variableName);

    /**
     * Returns an array of the global (application level) variable names.
     *
     * @return variable names
     */
    public String[] listVariableNames();

    /**
     * Returns whether the step variable exists.
     *
     * @param stepName
     *            step name
     * @param variableName
     *            variable name
     * @return 'true' if the step variable exists
     */
    public boolean hasStepVariable(String stepName, String variableName);

    /**
     * Returns value of the given step variable.
     *
     * @param stepName
     *            step name
     * @param variableName
     *            variable name
     * @return value of the variable
     */
    public VarValue getTaskVariable(String stepName, String variableName);

    /**
     * Returns values of step variables.
     *
     * @param taskId
     *            task identifier or 'null' to use the currently executed task
     * @return map of step variable values
     */
    public Map<String, VarValue> getTaskVariables(String taskId);
}
