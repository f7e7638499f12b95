/*
 * Variable bean that also carries the name of the task the variable belongs to.
 */
package com.garnolor.adt.model.storage.bean;

public class TaskVariableBean extends VariableBean {
    private String task;

    public TaskVariableBean() {
    }

    /**
     * The first argument is stored as the task name, not as any id of the variable itself, and the
     * type is left unset.
     */
    public TaskVariableBean (String id, String name, String value) {
        this.task = id;
        setName(name);
        setValue(value);
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }
}
