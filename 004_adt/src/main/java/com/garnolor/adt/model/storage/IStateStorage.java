package com.garnolor.adt.model.storage;

import com.garnolor.adt.model.persistence.WorkflowPersistModel;

import java.io.IOException;

/**
 * Interface, that specifies methods, should be implemented by workflow-state storage.
 *
 */
public interface IStateStorage {

    /**
     * Loads model from storage.
     *
     * @return loaded model.
     */
    WorkflowPersistModel loadModel();

    /**
     * Stores given model to storage.
     *
     * @param wpm model to store.
     * @throws IOException if there is an error during model storing.
     */
    void store(WorkflowPersistModel wpm) throws IOException;

    /**
     * Removes model from storage.
     *
     * @throws IOException if there is an error during model removal.
     */
    void remove() throws IOException;

    /**
     * @return <code>true</code> if this storage is valid. <code>false</code> if this storage contains invalid
     * or corrupted data.
     */
    boolean isValid();

    /**
     * @return id of this storage. Can be <code>null</code>, if id cannot be extracted.
     */
    String getId();

    /**
     * @return id of workflow stored in this storage.
     */
    String getWorkflowId();

    /**
     * @return timestamp of this storage.
     */
    long getTimestamp();

    /**
     * Marks workflow as resumed.
     */
    void markResumed();

}
