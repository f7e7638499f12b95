/*
 * Holds one iteration's variables as a name-to-value map; the package-private constructor stores
 * the given map as is and getValue returns that same map.
 */
package com.garnolor.adt.task.iterators;

import com.garnolor.adt.variables.VarValue;

import java.util.Map;

/**
 * Implementation of IIterationValue.
 */
public class IterationValue implements IIterationValue {

    /** Value of iteration. */
    private Map<String, VarValue> value;

    IterationValue(Map<String, VarValue> value) {
        this.value = value;
    }

    @Override
    public Map<String, VarValue> getValue() {
        return value;
    }


}
