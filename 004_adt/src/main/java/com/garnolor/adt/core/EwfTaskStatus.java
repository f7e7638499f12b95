/*
 * States a single task can be in during a workflow run.
 */
package com.garnolor.adt.core;

public enum EwfTaskStatus {
	NOT_RUN, WAITING, IN_QUEUE, RUNNING, FINISHED_OK, FINISHED_FAILURE, SKIPPED, SKIPPED_FAILURE, UNKNOWN;
}
