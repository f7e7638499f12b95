/*
 * Status of one task plus the times it started and stopped.
 */
package com.garnolor.adt.core;

import java.util.Date;

public interface IEwfTaskState {
	IEwfTask getTask();
	EwfTaskStatus getStatus();
	Date getStartedAt();
	Date getStoppedAt();
}
