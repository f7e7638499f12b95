package com.garnolor.adt.scheduler.persister;

import com.garnolor.adt.scheduler.job.RunResultInfo;
import com.garnolor.adt.scheduler.model.IJobExecutionContext;
import com.garnolor.dqc.commons.event.ListenerCollection;

/**
 * Base class for an execution history persisters which limits the number of stored execution states.
 */
public abstract class BaseLimitedHistoryPersister implements IRunResultPersister {
	/** Listeners to be notified about persister events. */
	private ListenerCollection<IPersisterListener> listeners = new ListenerCollection<IPersisterListener>(IPersisterListener.class);
	/** Maximum number of persisted states */
	public static final int STATE_HISTORY_LIMIT = 15;

	@Override
	public void persist(String scheduleId, IJobExecutionContext context, RunResultInfo instanceInfo) {
		// load number of instances for this schedule
		RunResultInfo[] loaded = load(scheduleId);
		// Trimming starts only once the stored history reaches the limit.
		if (loaded.length < STATE_HISTORY_LIMIT) {
			return;
		}
		// delete excessive states
		for (int i = STATE_HISTORY_LIMIT - 1; i < loaded.length; i++) {
			delete(scheduleId, loaded[i]);
			// Listeners are notified per deleted execution after each delete call. delete may
			// swallow failures, so a notification can be sent even though the row remains.
			listeners.getProxy().executionDeleted(scheduleId, loaded[i].getExecId());
		}
	}

	@Override
	public void addPersisterListener(IPersisterListener l) {
		this.listeners.addListener(l);
	}

	/**
	 * Listener for events from persisters.
	 */
	public interface IPersisterListener {
		/**
		 * Notification that an execution was deleted.
		 *
		 * @param schedule Id of the schedule
		 * @param execId Id of the execution
		 */
		void executionDeleted(String schedule, long execId);
	}
}
