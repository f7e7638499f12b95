package com.garnolor.adt.model.storage.bean;

import com.garnolor.adt.core.EwfLinkEvaluation;

/**
 * Stored evaluation of the link between two tasks.
 */
public class LinkEvaluationBean {
    private String sourceId;
    private String targetId;
    private EwfLinkEvaluation evaluation;

    /**
     * Declared because the two-argument constructor would otherwise remove the no-argument one.
     */
    public LinkEvaluationBean() {
    }

    /**
     * The values are stored as given. Setters can change them later.
     */
    public LinkEvaluationBean(String sourceId, String targetId, EwfLinkEvaluation evaluation) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.evaluation = evaluation;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public EwfLinkEvaluation getEvaluation() {
        return evaluation;
    }

    public void setEvaluation(EwfLinkEvaluation evaluation) {
        this.evaluation = evaluation;
    }
}
