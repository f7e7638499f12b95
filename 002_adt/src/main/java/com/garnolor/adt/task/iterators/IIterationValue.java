package com.garnolor.adt.task.iterators;

import com.garnolor.adt.variables.VarValue;

import java.util.Map;

/**
 * Value according which the iteration has performed.
 */
public interface IIterationValue {
    
    /**
     * Return value of the iteration item.
     * 
     * @return variables of the iteration item
     */
    Map<String, VarValue> getValue();
}
