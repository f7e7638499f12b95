/*
 * Configures a service handler that runs a list of configured steps in order against the execution
 * stack. Creating a handler registers the wsdl and description artifacts and creates each step
 * instance once. Each execute call puts the input into both the root and the current stack
 * variable, runs the steps in array order and returns whatever the current variable holds
 * afterwards. When debugging is on, the input and the final output are written to the debug
 * record.
 */
package com.garnolor.adt.pme.handlers;

import com.garnolor.adt.internal.pme.engine.ArtifactContainer;
import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.IPmeDebugRecord;
import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.adt.pme.core.IPmeServiceHandlerConfig;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.adt.pme.core.PmeException;
import com.garnolor.adt.pme.handlers.steps.IPmeComplexStepConfig;

import java.io.InputStream;
import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Service which creates the output row by executing steps.
 * The steps may change the row during processing.
 */
public class ComplexService extends AbstractPmeService {
	
	/**
	 * Used only in debug labels; this class has no setter for it, so the labels show "no name"
	 * unless something else changes it.
	 */
	private String name = "no name";
	
	private IPmeComplexStepConfig[] steps;
	
	@Override
	public IPmeServiceHandlerConfig.IServiceHandler createHandler(
			IPmeConfigContext ctx) throws PmeConfigException {
		return new TheInstance(ctx);
	}
	
	/**
	 * Return the config of steps which are executed by this service.
	 */
	public IPmeComplexStepConfig[] getSteps() {
		return steps;
	}
	
	public void setSteps(IPmeComplexStepConfig[] steps) {
		this.steps = steps;
	}
	
	private class TheInstance implements IServiceHandler {

		/**
		 * Built once per handler and reused for every request, so any state a step keeps is shared
		 * across executions.
		 */
		private final IPmeComplexStepConfig.IPmeComplexStep[] stepInstances;
		private final ArtifactContainer artifacts;

		public TheInstance(IPmeConfigContext ctx) throws PmeConfigException {
			this.artifacts = new ArtifactContainer(ctx);
			artifacts.registerArtifact(ComplexService.this.getWsdl(), "wsdl");
			artifacts.registerArtifact(ComplexService.this.getDescriptionFile(), "description");
			// With no steps configured the handler returns its input unchanged.
			if (steps == null) {
				stepInstances = new IPmeComplexStepConfig.IPmeComplexStep[] {};
				return;
			}
			// Steps are created in configuration order. The first createStep failure stops handler
			// creation with its PmeConfigException.
			stepInstances = new IPmeComplexStepConfig.IPmeComplexStep[steps.length];
			for (int i = 0; i < stepInstances.length; i++) {
				stepInstances[i] = steps[i].createStep(ctx);
			}
		}


		@Override
		public Element execute(Element input, IPmeExecutionContext ctx) throws PmeException {
			IPmeDebugRecord debugLogger = ctx.getDebugRecord();
			if (debugLogger.debug()) {
				debugLogger.log(
						input,
						"Complex Service: '" + name + "' input");
			}
			// The root keeps the original input while steps may replace the current variable; the
			// result is whatever the last step left as current.
			ctx.getStack().setRootVariable(input);
			ctx.getStack().setCurrentVariable(input);
			for (IPmeComplexStepConfig.IPmeComplexStep step: stepInstances) {
				step.execute(ctx);
			}
			if (debugLogger.debug()) {
				debugLogger.log(
						ctx.getStack().getCurrentVariable(),
						"Complex Service: '" + name + "' output");
			}
			// With no steps configured, this is the input element itself.
			return ctx.getStack().getCurrentVariable();
		}
		
		@Override
		public InputStream getArtifact(String name) {
			return artifacts.getArtifact(name);
		}
		

		@Override
		public Collection<String> getArtifactNames() {
			return artifacts.getArtifactNames();
		}
		
	}

}
