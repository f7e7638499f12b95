package com.garnolor.adt.runtime.instance;

import com.garnolor.adt.model.workflow.WorkflowEntry;
import com.garnolor.adt.runtime.state.storage.DeferredWorkflowModel;
import com.garnolor.adt.runtime.state.storage.IDeferredWorkflowStorage;
import com.garnolor.adt.runtime.state.storage.IStateStorageProvider;
import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Contains queued workflows, which can be rescheduled from state in the case this server restarts
 * while some of those are started/running.<br>
 * All operations are regarded as synchronized against internal data.<br/>
 * <b>Thread safety:</b> yes; <b>Cloneable:</b> no.
 *
 */
public class DeferredWorkflowQueue {

    /**
     * Set only in the constructor; supplies the storages loaded at startup and creates one storage
     * per pushed model.
     */
    private IStateStorageProvider storageProvider;
    /**
     * Kept sorted by enqueue time after initialize, and push appends, so scans return the oldest
     * match first. Guarded by its own monitor, which also guards the deferred map.
     */
    private final List<DeferredWorkflowModel> orderList = new ArrayList<DeferredWorkflowModel>();
    /**
     * Keyed by workflow instance id; holds the same entries as the order list and must be updated
     * together with it.
     */
    private final Map<String, IDeferredWorkflowStorage> deferred = new TreeMap<String, IDeferredWorkflowStorage>();
    private final ILogger logger;

    public DeferredWorkflowQueue(IStateStorageProvider storageProvider, ILogger logger) {
        this.storageProvider = storageProvider;
        this.logger = logger;
    }

    public void initialize() {
        // Rebuilds the queue from persisted state after a restart. This runs without locking, so
        // it should happen before other threads use the queue.
        List<IDeferredWorkflowStorage> storages = storageProvider.loadDeferredStorages();
        if (storages.isEmpty()) {
            return;
        }

        for (IDeferredWorkflowStorage storage : storages) {
            try {
                // A storage that fails to load is dropped from memory only; its persisted state is
                // left in place.
                DeferredWorkflowModel bean = storage.load();

                deferred.put(bean.getWorkflowInstanceId(), storage);
                orderList.add(bean);
            } catch (IOException ex) {
                // storages that cannot be loaded are skipped
            }
        }


        // Storages may load in any order, so sorting by enqueue time restores oldest-first for
        // shift.
        Collections.sort(orderList, DateComparator.INSTANCE);


    }

    /**
     * Removal failures are only logged, so the in-memory queue still forgets the entry and the
     * stored state may reappear on the next initialize.
     */
    private void deleteStorage(IDeferredWorkflowStorage storage, String workflowId) {
        try {
            storage.remove();
        } catch (IOException ex) {
            logger.warn("Problem deleting deferred workflow state storage for instance id " + workflowId, ex);
            // just log - anyway
        }
    }

    /**
     * Takes a deferred workflow from queue (starting from the oldest one), and
     * returns it if deferred flow for given ewf workflow id exists.<br/>
     * <b>Note:</b> this is a <em>destroying method</em>.
     *
     * @param workflowId valid ewf workflow id
     * @return the oldest deferred workflow model for given workflow id, or
     *         <code>null</code> if none exists
     */
    public DeferredWorkflowModel shift(String workflowId) {
        synchronized (orderList) {
            if (orderList.size() == 0) {
                return null;
            }

            DeferredWorkflowModel entry = null;

            // The list is in enqueue order, so the first match is the oldest deferred run of this
            // workflow.
            for (DeferredWorkflowModel model : orderList) {
                if (model.getWorkflowId().equals(workflowId)) {
                    entry = model;
                    break;
                }
            }

            if (entry == null) {
                return null;
            }

            orderList.remove(entry);
            IDeferredWorkflowStorage storage = deferred.remove(entry.getWorkflowInstanceId());
            deleteStorage(storage, entry.getWorkflowInstanceId());

            return entry;
        }
    }

    /**
     * Returns size of deferred entries queue. Result may be imprecise if it is to
     * be used for removing entries.
     *
     * @return size of the queue
     */

    public int size() {
        synchronized (orderList) {
            return orderList.size();
        }
    }

    /**
     * Removes ALL queued workflows for given ewf workflow id. Should be used
     * <b>after</b> the workflow has been removed from scheduling engine and no
     * other queued requests are being queued.
     *
     * @param workflowId a valid ewf workflow id
     */
    synchronized public void removeQueuedWorkflows(String workflowId) {
        synchronized (orderList) {
            // Iterates over a copy so entries can be removed from the list inside the loop.
            DeferredWorkflowModel[] models = orderList.toArray(new DeferredWorkflowModel[orderList.size()]);

            for (DeferredWorkflowModel model : models) {
                if (model.getWorkflowId().equals(workflowId)) {
                    orderList.remove(model);
                    IDeferredWorkflowStorage storage = deferred.remove(model.getWorkflowInstanceId());
                    deleteStorage(storage, model.getWorkflowInstanceId());
                }
            }
        }
    }

    /**
     * Removes queued workflow based on its unique instance id.
     *
     * @param wfInstanceId unique instance id of the workflow
     * @return true if it was removed; false if it has not been queued
     */
    synchronized public boolean removeQueuedWorkflowInstance(String wfInstanceId) {
        synchronized (orderList) {
            DeferredWorkflowModel modelEntry = null;

            // Linear scan; an instance id is expected at most once, so the first match ends the
            // search.
            for (DeferredWorkflowModel model : orderList) {
                if (model.getWorkflowInstanceId().equals(wfInstanceId)) {
                    modelEntry = model;
                    break;
                }
            }

            if (modelEntry == null) {
                return false;
            }

            internalRemoveEntry(modelEntry);

            return true;
        }
    }

    /**
     * <b>Note:</b> must be called from synchronized frame
     *
     * @param modelEntry queued entry to be removed together with its storage
     */
    private void internalRemoveEntry(DeferredWorkflowModel modelEntry) {
        String wfInstId = modelEntry.getWorkflowInstanceId();
        orderList.remove(modelEntry);
        IDeferredWorkflowStorage storage = deferred.remove(wfInstId);
        deleteStorage(storage, wfInstId);
    }

    /**
     * Push a deferred workflow at the end of current deferred queue.
     *
     * @param model a deferred workflow model to be added to the queue
     * @throws IOException if state of workflow cannot be stored
     */
    synchronized public void push(DeferredWorkflowModel model) throws IOException {
        // State is persisted before the entry becomes visible. If store throws, the queue is left
        // unchanged.
        IDeferredWorkflowStorage storage = storageProvider.createDeferredStorage(model.getWorkflowId());
        storage.store(model);

        // The storage is added to the map under the instance id, while it was created with the
        // workflow id.
        synchronized (orderList) {
            orderList.add(model);
            deferred.put(model.getWorkflowInstanceId(), storage);
        }
    }

    /**
     * Retrieves an array of all queued workflows. Returned array is a copy.
     *
     * @return an array of queued workflows
     */
    public DeferredWorkflowModel[] listDeferredWorkflows() {
        synchronized (orderList) {
            // A snapshot copy, so callers can iterate it without holding the lock.
            return orderList.toArray(new DeferredWorkflowModel[orderList.size()]);
        }
    }

    /**
     * Orders by enqueue date ascending; a model with a null enqueue date would throw here.
     */
    private static class DateComparator implements Comparator<DeferredWorkflowModel> {

        private static final DateComparator INSTANCE = new DateComparator();

        @Override
        public int compare(DeferredWorkflowModel o1, DeferredWorkflowModel o2) {
            return o1.getEnqueued().compareTo(o2.getEnqueued());
        }

    }

    /**
     * Removes workflowModels that are outdated. Outdated are those whose
     * workflow is missing in the given entries or was modified after the
     * model had been enqueued.
     *
     * @param entries Array of WorkflowEntries
     */
    public void removeOutdated(WorkflowEntry[] entries) {
        synchronized (orderList) {
            // With null entries the map stays empty, so every queued model counts as outdated and
            // is removed.
            Map<String, Date> lmMap = new HashMap<String, Date>();
            if (entries != null) {
                for (WorkflowEntry we : entries) {
                    lmMap.put(we.getId(), we.getLastModified());
                }
            }

            Set<DeferredWorkflowModel> toRemove = new HashSet<DeferredWorkflowModel>();
            // Removals are collected first and applied after the scan, because removing from the
            // list while iterating it would throw a concurrent modification error.
            for (DeferredWorkflowModel model : orderList) {
                if (!lmMap.containsKey(model.getWorkflowId())) {
                    toRemove.add(model);
                }

                Date lm = lmMap.get(model.getWorkflowId());
                // A workflow changed strictly after the model was enqueued makes the model stale.
                // Equal timestamps keep it.
                if (lm != null && lm.after(model.getEnqueued())) {
                    toRemove.add(model);
                }
            }

            for (DeferredWorkflowModel model : toRemove) {
                internalRemoveEntry(model);
            }
        }
    }

    /**
     * Test if deferred workflow queue contains given <em>workflow instance</em>
     * id.
     *
     * @param instanceId workflow instance id to look for
     * @return <code>true</code> if instance is in queue.
     */
    synchronized public boolean contains(String instanceId) {
        // The deferred map is guarded by the orderList monitor, like in shift and removeOutdated.
        synchronized (orderList) {
            return deferred.containsKey(instanceId);
        }
    }

}
