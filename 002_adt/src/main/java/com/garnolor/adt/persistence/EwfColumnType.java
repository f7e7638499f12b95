package com.garnolor.adt.persistence;

/**
 * Column keys used by conditions and orderings; STARTED and FINISHED apply only to the workflow
 * instance state table.
 */
public enum EwfColumnType
{
    PK, // primary key in EWF definition table. Auto generated.
    WORKFLOW_ID, // EWF ID.
    INSTANCE_ID, // workflow instance ID.
    INSTANCE_STATE, // workflow state
    TASK_STATE, // task state
    STARTED, // date time when the workflow started, (this is used only for workflow inst. state table)
    FINISHED // date time when the workflow finished, (this is used only for workflow inst. state table)

}
