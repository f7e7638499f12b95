/*
 * Callback receiving each fetched row and its values keyed by mapping name.
 */
package com.garnolor.adt.internal.sql;

import com.garnolor.adt.variables.VarValue;

import java.util.Map;

public interface ISqlRowProcessor {

    public void processRow(VarValue[] values, Map<String, VarValue> resultSetMappingNameToValueMap);
}
