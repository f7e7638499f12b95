package com.garnolor.adt.task.base;

import com.garnolor.dqc.commons.annotations.Expanded;

/**
 * 
 * Common structure for different SQL tasks which need to map result set to different build-in types and map-container
 * classes.
 * 
 */
public class SqlMapper {

    /**
     * Mapping of result-set columns; null until set by configuration.
     */
    private Mapping.ResultSetMapping[] resultSet;

    public SqlMapper() {
    }

    @Expanded
    public Mapping.ResultSetMapping[] getResultSet() {
        return resultSet;
    }

    public void setResultSet(Mapping.ResultSetMapping[] resultSet) {
        this.resultSet = resultSet;
    }

}
