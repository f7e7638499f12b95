package com.garnolor.adt.pme.handlers.steps;

import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.adt.pme.core.PmeException;

/**
 * Step configuration as it should be handled by configuration manager. All of this configuration objects
 * should be Plain Old Java Objects.
 */
public interface IPmeComplexStepConfig {
	
	/**
	 * @param name name of this step
	 */
	public void setName(String name);
	
	/**
	 * @return name of this step
	 */
	public String getName();

	/**
	 * Executable form of a step, created once by createStep and run on every execution.
	 */
	public static interface IPmeComplexStep {
	
		/**
		 * Perform step execution
		 * @throws PmeMessageException exception with standard message (no stack trace with exception).
		 * @throws PmeException generic exception with stack trace.
		 */
		public void execute(IPmeExecutionContext ctx) throws PmeException;
		
	}
	
	/**
	 * Create step instance. Instance is executed for each PME execution.
	 */
	public IPmeComplexStep createStep(IPmeConfigContext ctx) throws PmeConfigException;

}
