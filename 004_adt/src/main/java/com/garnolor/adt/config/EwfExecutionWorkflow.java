/*
 * Mutable bean holding a workflow definition: its task, link and group arrays, descriptive fields,
 * run settings, a final-state expression and the variable definitions. The three array getters
 * never return null because they substitute an empty array while the field is unset. The setters
 * store whatever they are given, including null. The annotations supply display labels, hide the
 * version getter and mark the final state as a boolean workflow expression.
 */
package com.garnolor.adt.config;

import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.Invisible;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.annotations.WorkflowExpression;

@DisplayName("wf.label.parameters")
public class EwfExecutionWorkflow {

	private EwfLink[] links;
	private EwfTask[] tasks;
    private EwfGroup[] groups;
    private String name;
    private String description;
    private int multiplicity;
    private boolean continueOnFail = false;
    private String version;
    private String role;
    /**
     * Final and created with the bean, so getVariables never returns null and every caller gets
     * the same holder. It has no setter, so it is filled through its own setters.
     */
    private final EwfVariables variables = new EwfVariables();
    private String finalState;
    
    public EwfExecutionWorkflow() {
    }
    
    public EwfGroup[] getGroups() {
    	// While unset, each call returns a new empty array that is not stored, so writing into it
    	// leaves the bean unchanged.
    	if (groups == null) return new EwfGroup[0];
    	return groups;
    }

    public EwfLink[] getLinks() {
    	if (links == null) return new EwfLink[0];
    	return links;
    }

    public EwfTask[] getTasks() {
    	if (tasks == null) return new EwfTask[0];
    	return tasks;
    }    
    
    public void setTasks(EwfTask[] tasks) {
    	this.tasks = tasks;
	}

    public void setLinks(EwfLink[] links) {
        this.links = links;
    }

    public void setGroups(EwfGroup[] groups) {
        this.groups = groups;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public boolean isContinueOnFailure() {
    	return continueOnFail;
    }
    
    public void setContinueOnFailure(boolean value) {
    	this.continueOnFail = value;
    }

    @Invisible
    public String getVersion() {
    	return version;
    }
    
    public void setVersion(String version) {
    	this.version = version;
    }
    
    public String getRole() {
    	return role;
    }
    
    public void setRole(String role) {
    	this.role = role;
    }
    
    public EwfVariables getVariables() {
    	return variables;
    }
    
    public int getMultiplicity() {
    	return multiplicity;
    }
    
    public void setMultiplicity(int multiplicity) {
    	this.multiplicity = multiplicity;
    }
    
    /**
     * Must evaluate to a boolean. WorkflowExpressionValidator is the checker registered for this
     * annotation at plugin start.
     */
    @WorkflowExpression(returnType = DataTypeEnum.BOOLEAN)
    public String getFinalState() {
    	return finalState;
    }
    
    public void setFinalState(String finalState) {
    	this.finalState = finalState;
    }
}
