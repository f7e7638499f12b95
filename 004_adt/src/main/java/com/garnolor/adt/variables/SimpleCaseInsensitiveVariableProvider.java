/*
 * Keeps workflow variables in two scopes: one global map, and a map of per-step maps keyed by step
 * or task id. Every public accessor except createEvalObject is synchronized on the provider. The
 * private ensureStepMap relies on being called only from those locked methods. Global lookups
 * never consult the step maps. Expression evaluation reaches the provider through one
 * VariableHolderObject, created with the instance and handed out by createEvalObject.
 */
package com.garnolor.adt.variables;

import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.data.IObjectFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Simple variable support that stores variables in a case non-sensitive map. API methods are synchronized.
 */
public class SimpleCaseInsensitiveVariableProvider implements IEwfVariableSupport {
    
    private Map<String, VarValue> globalVars = new CaseInsensitiveKeyMap<VarValue>();
    /**
     * Outer key is the step id. Inner maps are created on first write by ensureStepMap and are
     * never removed.
     */
    private Map<String, Map<String, VarValue>> localVars = new CaseInsensitiveKeyMap<Map<String, VarValue>>();
    private VariableHolderObject variableSupportObject = new VariableHolderObject(this);
    
    public synchronized boolean hasVariable(String name) {
        return globalVars.containsKey(name);
    }

    public synchronized VarValue getVariableValue(String key) {
        return globalVars.get(key);
    }

    public synchronized void setVariableValue(String name, VarValue value) {
        globalVars.put(name, value);
    }

    public synchronized void addVariables(Map<String, VarValue> vars) {
        if (vars == null) {
            return;
        }
        // Entries are copied one by one, so names already present are overwritten and names absent
        // from vars are kept.
        for (Map.Entry<String, VarValue> entry : vars.entrySet()) {
            globalVars.put(entry.getKey(), entry.getValue());
        }
    }

    public synchronized String[] listVariableNames() {
        Set<String> names = globalVars.keySet();
        // The array is a snapshot taken under the lock, so later changes to the provider don't
        // show in it.
        return names.toArray(new String[names.size()]);
    }

    public synchronized Map<String, VarValue> getTaskVariables(String taskId) {
        // A new map is returned even when the step has no variables, so callers never get null and
        // changes to the result don't touch the stored step map.
        Map<String, VarValue> copy = new CaseInsensitiveKeyMap<VarValue>();

        Map<String, VarValue> lVars = localVars.get(taskId);
        if (lVars == null || lVars.size() == 0)
            return copy;
        for (Map.Entry<String, VarValue> entry : lVars.entrySet()) {
            copy.put(entry.getKey(), entry.getValue());
        }

        return copy;
    }

    /**
     * Not synchronized itself; it is only called from synchronized setters, so the check-then-put
     * can't race.
     */
    private Map<String, VarValue> ensureStepMap(String stepId) {
        if (!localVars.containsKey(stepId)) {
            Map<String, VarValue> valueMap = new CaseInsensitiveKeyMap<VarValue>();
            localVars.put(stepId, valueMap);
            return valueMap;
        } else {
            return localVars.get(stepId);
        }
    }

    public synchronized boolean hasStepVariable(String stepId, String varName) {
        Map<String, VarValue> valueMap = localVars.get(stepId);
        if (valueMap == null) {
            return false;
        }

        return valueMap.containsKey(varName);
    }

    public synchronized VarValue getTaskVariable(String stepId, String varName) {
        Map<String, VarValue> valueMap = localVars.get(stepId);
        if (valueMap == null) {
            return null;
        }

        return valueMap.get(varName);
    }

    public synchronized void setTaskVariable(String stepId, String varName, VarValue value) {
        Map<String, VarValue> valueMap = ensureStepMap(stepId);

        valueMap.put(varName, value);
    }

    public synchronized void addTaskVariables(String stepId, Map<String, VarValue> vars) {
        Map<String, VarValue> valueMap = ensureStepMap(stepId);

        // Values from vars replace same-named step variables. The step map is created first, even
        // if vars is empty.
        valueMap.putAll(vars);
    }

    public IObject createEvalObject() {
        return variableSupportObject;
    }
    
    /**
     * Synchronized like the other accessors, so the copy is taken under the lock. The copy is a
     * plain HashMap and loses case-insensitive lookup.
     */
    public synchronized Map<String, VarValue> getVariables() {
        return new HashMap<String, VarValue>(globalVars); //make a copy
    }
    
    
    /**
     * Carries no record format and returns itself from createCopy, so every copy made during
     * evaluation points at the same provider.
     */
    public static class VariableHolderObject implements IObject {
        
        private IEwfVariableSupport support;
        
        public VariableHolderObject(IEwfVariableSupport support) {
            this.support = support;
        }
        
        public IObject createCopy() {
            return this; //cannot be copied.
        }

        public IObjectFormat getRecordFormat() {
            return null;
        }
        
        public IEwfVariableSupport getVariableSupport() {
            return support;
        }
        
    }

}
