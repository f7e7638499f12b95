package com.garnolor.adt.model.storage.bean;

import com.garnolor.adt.core.EwfTaskStatus;

import java.util.Date;

/**
 * Stored state of one task: id, start and stop times, status and the failure text.
 */
public class TaskPersistModelBean {
    private String id;
    /**
     * The setters and getters pass Date objects by reference, so changing one outside also changes
     * the stored time.
     */
    private Date started;
    private Date stopped;
    private EwfTaskStatus state;
    /**
     * Holds the failure as text, not as a throwable.
     */
    private String exception;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getStarted() {
        return started;
    }

    public void setStarted(Date started) {
        this.started = started;
    }

    public Date getStopped() {
        return stopped;
    }

    public void setStopped(Date stopped) {
        this.stopped = stopped;
    }

    public EwfTaskStatus getState() {
        return state;
    }

    public void setState(EwfTaskStatus state) {
        this.state = state;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }
}
