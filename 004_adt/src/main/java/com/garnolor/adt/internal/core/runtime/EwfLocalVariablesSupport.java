/*
 * Layers a writable local variable store over a parent variable support. Plain writes, including
 * setVariableValue, addVariables and the constructor's seed map, all go into the local store.
 * Reads check the local store first and fall back to the parent, so a local name hides a parent
 * name without changing the parent. Task and step variables skip the local layer and are delegated
 * to the parent, so they stay shared with it.
 */
package com.garnolor.adt.internal.core.runtime;

import com.garnolor.adt.variables.IEwfVariableSupport;
import com.garnolor.adt.variables.SimpleCaseInsensitiveVariableProvider;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.expressions.model.data.IObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Variable support implementation that supports local variables.
 * Local variables can have the same name as function-scoped ones from parent support, they will be considered as different variables.
 */
public class EwfLocalVariablesSupport implements IEwfVariableSupport {

    private final IEwfVariableSupport parentSupport;

    private final IEwfVariableSupport localSupport = new SimpleCaseInsensitiveVariableProvider();

    /**
     * Built once around this instance; createEvalObject returns this same object on every call.
     */
    private final SimpleCaseInsensitiveVariableProvider.VariableHolderObject variableSupportObject = new SimpleCaseInsensitiveVariableProvider.VariableHolderObject(this);

    public EwfLocalVariablesSupport(IEwfVariableSupport parentSupport) {
        this(parentSupport, null);
    }

    /**
     * Creates new instance
     * @param parentSupport parent variable support
     * @param localVariables map of initially available local variables
     */
    public EwfLocalVariablesSupport(IEwfVariableSupport parentSupport, Map<String, VarValue> localVariables) {
        this.parentSupport = parentSupport;
        // A null map means no initial locals. Each entry is stored locally, so a seed named like a
        // parent variable hides it from the start.
        if (localVariables != null) {
            for (Map.Entry<String, VarValue> entry : localVariables.entrySet()) {
                setVariableValue(entry.getKey(), entry.getValue());
            }
        }
    }

    private boolean isLocalVar(String name) {
        return localSupport.hasVariable(name);
    }

    private IEwfVariableSupport findSupport(String name) {
        // Chooses the layer that answers a name. If both layers hold x, x is read from
        // localSupport; if only the parent holds y, y is read from parentSupport.
        return isLocalVar(name) ? localSupport : parentSupport;
    }

    @Override
    public VarValue getVariableValue(String name) {
        return findSupport(name).getVariableValue(name);
    }

    @Override
    public void setVariableValue(String name, VarValue value) {
        // Writes go local even when the name exists only in the parent. Setting y makes y local,
        // later reads return the new value, and the parent keeps its old one.
        localSupport.setVariableValue(name, value);
    }

    @Override
    public void addVariables(Map<String, VarValue> vars) {
        localSupport.addVariables(vars);
    }

    @Override
    public boolean hasVariable(String name) {
        // Local variables and parent variables both count, as getVariableValue resolves names from
        // either.
        return localSupport.hasVariable(name) || parentSupport.hasVariable(name);
    }

    @Override
    public String[] listVariableNames() {
        // The set merges both layers, so a name held by both appears once. The order follows the
        // HashSet, not either source.
        Set<String> all = new HashSet<>();
        all.addAll(Arrays.asList(parentSupport.listVariableNames()));
        all.addAll(Arrays.asList(localSupport.listVariableNames()));
        return all.toArray(new String[0]);
    }

    @Override
    public Map<String, VarValue> getVariables() {
        final String[] vars = listVariableNames();
        final Map<String, VarValue> out = new HashMap<>();
        if (vars != null) {
            for (String var : vars) {
                // Values come through getVariableValue, so for a hidden name the local value goes
                // into the map.
                out.put(var, getVariableValue(var));
            }
        }
        return out;
    }

    @Override
    public boolean hasStepVariable(String stepId, String varName) {
        // Step and task variables have no local layer.
        return parentSupport.hasStepVariable(stepId, varName);
    }

    @Override
    public VarValue getTaskVariable(String stepId, String varName) {
        return parentSupport.getTaskVariable(stepId, varName);
    }

    @Override
    public Map<String, VarValue> getTaskVariables(String taskId) {
        return parentSupport.getTaskVariables(taskId);
    }

    @Override
    public void setTaskVariable(String stepId, String varName, VarValue value) {
        parentSupport.setTaskVariable(stepId, varName, value);
    }

    @Override
    public void addTaskVariables(String stepId, Map<String, VarValue> vars) {
        parentSupport.addTaskVariables(stepId, vars);
    }


    @Override
    public IObject createEvalObject() {
        return variableSupportObject;
    }
}
