package com.garnolor.adt.core;

/**
 * Interface that allows <b>stopping</b> execution of
 * an {@link IEwfTaskExecutable}.
 * 
 */
public interface IEwfStoppableTaskExecutable extends IEwfTaskExecutable {

	/**
	 * Stops execution of the given task.
	 */
	void stop();

}
