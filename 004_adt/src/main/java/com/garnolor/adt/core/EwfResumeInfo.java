/*
 * Collects what is needed to resume an earlier instance: task ids to resume, task ids to
 * re-evaluate, and pre-states for re-evaluated tasks keyed by id. Ids are kept in sets, so adding
 * one twice has no effect. The array getters return fresh arrays in no fixed order.
 */
package com.garnolor.adt.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EwfResumeInfo {
    Set<String> resumables = new HashSet<>();
    Set<String> reevaluates = new HashSet<>();
    private String resumeId;
    private boolean forcedResume;
    private Map<String, EwfTaskStatus> reevalPreStates = new HashMap<>();

    public EwfResumeInfo(String resumedInstanceId) {
        this.resumeId = resumedInstanceId;
    }

    public void addResumable(String id) {
        resumables.add(id);
    }

    public void addReevaluate(String id, Map<String,EwfTaskStatus> preStates) {
        reevaluates.add(id);
        // Pre-states from all calls are merged into one map, and a repeated key replaces its
        // earlier status.
        reevalPreStates.putAll(preStates);
    }

    public String[] getResumables() {
        return resumables.toArray(new String[resumables.size()]);
    }

    public String[] getReevaluates() {
        return reevaluates.toArray(new String[reevaluates.size()]);
    }

    /**
     * True when either set is non-empty, so a run with only re-evaluations still counts as
     * resumable.
     */
    public boolean isResumable() {
        return resumables.size() > 0 || reevaluates.size() > 0;
    }

    public boolean isInResumables(String taskId) {
        return resumables.contains(taskId);
    }

    public boolean isInReevaluates(String taskId) {
        return reevaluates.contains(taskId);
    }

    public boolean hasResumable (String id) {
        return resumables.contains(id);
    }

    public String getResumedId() {
        return resumeId;
    }

    public boolean isForcedResume() {
        return forcedResume;
    }

    public void setForcedResume(boolean forcedResume) {
        this.forcedResume = forcedResume;
    }

    public Map<String, EwfTaskStatus> getReEvalPreStates() {
        return reevalPreStates;
    }
}
