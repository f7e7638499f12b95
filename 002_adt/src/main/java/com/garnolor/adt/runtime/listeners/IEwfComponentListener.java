package com.garnolor.adt.runtime.listeners;

import com.garnolor.adt.core.IEwfEnvironment;
import com.garnolor.adt.core.IEwfExecution;

/**
 * Class which consume events from executions in the engine
 */
public interface IEwfComponentListener {
	default void onComponentStart(IEwfEnvironment environment){}
	
	default void onComponentStop(){}
	
	default void onInstanceStart(IEwfExecution instance) {}
	
	default void onInstanceFinish(IEwfExecution instance) {}
}
