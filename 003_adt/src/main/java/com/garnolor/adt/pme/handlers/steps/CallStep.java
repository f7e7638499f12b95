/*
 * Sends an XML element from the execution stack through a configured call and merges the reply
 * back into that element. Setters hold the call, optional input and output transforms, a merge
 * mode (REPLACE by default) and an optional variable name. createStep builds an inner instance
 * that creates the call executor and initialises both transforms once. Each execute reads the
 * input, transforms it, runs the executor, transforms the reply and merges it via
 * TransformUtil.mergeElement.
 */
package com.garnolor.adt.pme.handlers.steps;

import com.garnolor.adt.internal.pme.engine.TransformUtil;
import com.garnolor.adt.pme.core.IPmeCall;
import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.IPmeDebugRecord;
import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.adt.pme.core.PmeException;
import com.garnolor.adt.pme.handlers.transform.IPmeXmlTransform;

import org.w3c.dom.Element;

public class CallStep implements IPmeComplexStepConfig {

	private IPmeCall call;
	private IPmeXmlTransform inputTransformation;
	private IPmeXmlTransform outputTransformation;
	/**
	 * Merge mode passed to TransformUtil.mergeElement when no other mode is configured.
	 */
	private XmlTransformMode mode = XmlTransformMode.REPLACE;
	private String name = "CallStep";
	/**
	 * Name of the stack variable to read; null means the stack's current variable is used instead.
	 */
	private String variable;

	@Override
	public IPmeComplexStep createStep(IPmeConfigContext ctx) throws PmeConfigException {
		return new TheInstance(ctx);
	}

	public IPmeCall getCall() {
		return call;
	}

	public void setCall(IPmeCall call) {
		this.call = call;
	}

	private class TheInstance implements IPmeComplexStep {

		private final IPmeCall.IPmeCallExecutor callExecutor;

		public TheInstance(IPmeConfigContext ctx) throws PmeConfigException {
			// Executor creation and transform initialisation happen once, here, so their
			// configuration errors surface as PmeConfigException before any execution; call must
			// already be set.
			callExecutor = call.createExecutor(ctx);
			if (inputTransformation != null) {
				inputTransformation.init(ctx);
			}
			if (outputTransformation != null) {
				outputTransformation.init(ctx);
			}
		}

		@Override
		public void execute(IPmeExecutionContext ctx) throws PmeException {
			Element inputEl;
			if (variable != null) {
				inputEl = ctx.getStack().getVariable(variable);
			} else {
				inputEl = ctx.getStack().getCurrentVariable();
			}
			// With no input element the step does nothing, whereas CheckStep and ChooseStep throw
			// when their input is missing.
			if (inputEl == null) {
				return;
			}

			IPmeDebugRecord logger = ctx.getDebugRecord();

			if (logger != null) {
				logger.log(inputEl, "CallStep input", CallStep.this);
			}
			Element transformedInputEl;
			if (inputTransformation != null) {
				transformedInputEl = inputTransformation.transform(inputEl, ctx);
				if (logger.debug()) {
					logger.log(transformedInputEl, "CallStep after input transformation", CallStep.this);
				}
			} else {
				transformedInputEl = inputEl;
			}

			Element outputEl = callExecutor.execute(transformedInputEl, ctx);
			Element transformedOutputEl;
			if (outputTransformation != null) {
				if (logger.debug()) {
					logger.log(outputEl, "CallStep before output transformation", CallStep.this);
				}
				transformedOutputEl = outputTransformation.transform(outputEl, ctx);
			} else {
				transformedOutputEl = outputEl;
			}

			// The merge target is the original input element, not its transformed copy, and the
			// stack is passed along with the mode.
			TransformUtil.mergeElement(inputEl, transformedOutputEl, mode, ctx.getStack());

			if (logger.debug()) {
				logger.log(transformedOutputEl, "CallStep output", CallStep.this);
			}
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public IPmeXmlTransform getInputTransformation() {
		return inputTransformation;
	}

	public void setInputTransformation(IPmeXmlTransform inputTransformation) {
		this.inputTransformation = inputTransformation;
	}

	public IPmeXmlTransform getOutputTransformation() {
		return outputTransformation;
	}

	public void setOutputTransformation(IPmeXmlTransform outputTransformation) {
		this.outputTransformation = outputTransformation;
	}

	public XmlTransformMode getMode() {
		return mode;
	}

	public void setMode(XmlTransformMode mode) {
		this.mode = mode;
	}

	public String getVariable() {
		return variable;
	}

	public void setVariable(String variable) {
		this.variable = variable;
	}

}
