package com.garnolor.adt.variables;

/**
 * Simple aggregation of variable parameters, having their names and value of a processed variable expression.
 */

public class VariableProcessResult {
    
    private String[] variableParameters;
    private String result;

    /**
     * The array is kept as passed, not copied, so later changes by the caller show through
     * getParameterNames.
     */
    public VariableProcessResult(String result, String[] variableParameters) {
        this.variableParameters = variableParameters;
        this.result = result;
        
    }
    
    /**
     * @return names of parameters
     */
    
    public String[] getParameterNames() {
        return variableParameters;
    }
    
    public String getResult() {
        return result;
    }

}
