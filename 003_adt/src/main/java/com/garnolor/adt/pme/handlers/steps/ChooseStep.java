/*
 * Runs the steps of the first condition whose XPath test holds for an input element, like an
 * if-else chain. Configuration holds prefix namespaces, an optional source variable and
 * WhenCondition beans, each a test plus nested step configs. createStep builds one
 * WhenConditionInstance per condition, compiling its test and creating its nested steps, so the
 * whole subtree exists before execution. At run time, conditions are tried in array order against
 * the source variable or the current stack variable.
 */
package com.garnolor.adt.pme.handlers.steps;

import com.garnolor.adt.internal.pme.engine.PmeMessageException;
import com.garnolor.adt.internal.pme.engine.TransformUtil;
import com.garnolor.adt.internal.pme.engine.XPathRuntime;
import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.adt.pme.core.PmeException;
import com.garnolor.dqc.commons.util.AssertUtil;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

/**
 * Select one alternative based on value of some xpath expression.
 */
public class ChooseStep implements IPmeComplexStepConfig {
	
	private String name;
	
	private PrefixNamespace[] prefixNamespaces;
	private String source;
	/**
	 * Starts empty, so with no conditions configured execute only reads, logs and checks the
	 * input.
	 */
	private WhenCondition[] whenConditions = new WhenCondition[0];
	

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	
	public PrefixNamespace[] getPrefixNamespaces() {
		return prefixNamespaces;
	}


	public void setPrefixNamespaces(PrefixNamespace[] prefixNamespaces) {
		this.prefixNamespaces = prefixNamespaces;
	}


	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	

	public WhenCondition[] getConditions() {
		return whenConditions;
	}

	
	public void setConditions(WhenCondition[] whenConditions) {
		this.whenConditions = whenConditions;
	}


	@Override
	public IPmeComplexStep createStep(IPmeConfigContext ctx) throws PmeConfigException {
		return new TheInstance(ctx);
	}

	
	private class TheInstance implements IPmeComplexStep {
		
		private WhenConditionInstance[] whenConditionInstances;

		public TheInstance(IPmeConfigContext ctx) throws PmeConfigException {
			whenConditionInstances = new WhenConditionInstance[whenConditions.length];
			for (int i = 0; i < whenConditionInstances.length; i++) {
				// Null tests are rejected before compiling, and the message carries the index,
				// e.g. whenConditions[2].test for the third entry.
				AssertUtil.assertNotNull(whenConditions[i].test, "Property 'whenConditions[" + i + "].test' cannot be null");
				whenConditionInstances[i] = new WhenConditionInstance(whenConditions[i], ctx);
			}
		}

		@Override
		public void execute(IPmeExecutionContext ctx) throws PmeException {
			Element inputEl;
			if (source != null) {
				inputEl = ctx.getStack().getVariable(source);
			} else {
				inputEl = ctx.getStack().getCurrentVariable();
			}
			ctx.getDebugRecord().log(inputEl, "input", ChooseStep.this);
			// A missing input is an error here, unlike in CallStep, where it ends the step
			// quietly.
			if (inputEl == null) {
				throw new PmeMessageException("Variable '" + source + "' not found.");
			}
			// Incremented before each test, so the log numbering is one-based: the first condition
			// is reported as #1.
			int condIdx = 0;
			for (WhenConditionInstance wci : whenConditionInstances) {
				condIdx++;
				if (wci.test(inputEl)) {
					ctx.getDebugRecord().log(inputEl, "Selecting condition #" + condIdx, ChooseStep.this);
					for (IPmeComplexStep step : wci.getStepInstances()) {
						step.execute(ctx);
					}
					// The break makes selection first-match: if tests a and b are both true, only
					// the steps of a run; if none match, nothing runs and no error is raised.
					break;
				}
			}
		}
		
	}
	
	
	private class WhenConditionInstance {
		
		/**
		 * Built once per created step and reused on every execute.
		 */
		private final XPathRuntime xpathTest;
		private final IPmeComplexStep[] stepInstances;
		
		public WhenConditionInstance(WhenCondition wc, IPmeConfigContext ctx) throws PmeConfigException {
			try { 
				// Every condition is compiled with the enclosing ChooseStep's prefix namespaces.
				xpathTest = TransformUtil.createXPathRuntime(wc.getTest(), prefixNamespaces);
			} catch (XPathExpressionException e) {
				throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(), "Can't compile test xpath expression: '" + wc.getTest() + "'.");
			}
			IPmeComplexStepConfig[] steps = wc.getSteps();
			stepInstances = new IPmeComplexStep[steps.length];
			for (int i = 0 ; i < steps.length; i++) {
				stepInstances[i] = steps[i].createStep(ctx);
			}
		}
		
		public boolean test(Element elem) throws PmeMessageException {
			return xpathTest.evaluateAsBoolean(elem);
		}
		
		public IPmeComplexStep[] getStepInstances() {
			return stepInstances;
		}
	
	}
	
	/**
	 * Single when condition.
	 */
	public static class WhenCondition {

		private String test;
		/**
		 * Defaults to empty, so a condition with only a test becomes a branch that runs nothing
		 * but still stops later conditions from being tried.
		 */
		private IPmeComplexStepConfig[] steps = new IPmeComplexStepConfig[0]; 
		
		/**
		 * @return <code>xpath</code> expression. If this expression is true, steps are executed.
		 * Must not be null.
		 */
		public String getTest() {
			return test;
		}
		
		/**
		 * @param test <code>xpath</code> expresson. If this expression is true, steps will be
		 * executed.
		 */
		public void setTest(String test) {
			this.test = test;
		}
		
		/**
		 * @return list of steps to execute. Must not be null.
		 */
		public IPmeComplexStepConfig[] getSteps() {
			return steps;
		}
		
		/**
		 * @param steps list of steps to execute. Must not be null. 
		 */
		public void setSteps(IPmeComplexStepConfig[] steps) {
			this.steps = steps;
		}
		
	}

}
