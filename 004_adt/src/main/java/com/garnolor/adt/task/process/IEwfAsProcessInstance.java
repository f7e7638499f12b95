package com.garnolor.adt.task.process;

import com.garnolor.adt.core.IEwfTaskExecutable;

import java.util.List;

/**
 * The instance run in a separate process; its toString names it in success and failure messages.
 */
public interface IEwfAsProcessInstance extends IEwfTaskExecutable {
	@Override
	String toString();

	/**
	 * Invoked by carrier called to specify Java command details.
	 * @param javaCommand the Java command line
	 * @throws Exception when the command cannot be set
	 */
	void setJavaCommand(List<String> javaCommand) throws Exception;
}
