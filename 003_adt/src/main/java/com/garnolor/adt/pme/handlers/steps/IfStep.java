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
 * Select one of two handlers based on result of xpath test. 
 */
public class IfStep implements IPmeComplexStepConfig {
	
	private String name;
	private PrefixNamespace[] prefixNamespaces;
	private String source;
	private String test;
	private IPmeComplexStepConfig[] whenTrue = new IPmeComplexStepConfig[0];
	private IPmeComplexStepConfig[] whenFalse = new IPmeComplexStepConfig[0];

	/**
	 * The test is checked before the instance is built, so a null test never reaches xpath
	 * compilation.
	 */
	@Override
	public IPmeComplexStep createStep(IPmeConfigContext ctx) throws PmeConfigException {
		AssertUtil.assertNotNull(test, "Property 'test' cannot be null");
		return new TheInstance(ctx);
	}

	private class TheInstance implements IPmeComplexStep {

		private final XPathRuntime xpathTest;
		private final IPmeComplexStep[] whenTrueInstances;
		private final IPmeComplexStep[] whenFalseInstances;

		public TheInstance(IPmeConfigContext ctx) throws PmeConfigException {
			try {
				xpathTest = TransformUtil.createXPathRuntime(test, prefixNamespaces);
			} catch (XPathExpressionException e) {
				throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(), "Can't compile test xpath expression: '" + test + "'.");
			}
			whenTrueInstances = createStepInstances(whenTrue, ctx);
			whenFalseInstances = createStepInstances(whenFalse, ctx);
		}

		/**
		 * Builds one instance per configured step, keeping configuration order; an empty array
		 * gives an empty result.
		 */
		private IPmeComplexStep[] createStepInstances(IPmeComplexStepConfig[] steps, IPmeConfigContext ctx) throws PmeConfigException {
			IPmeComplexStep[] stepInstances = new IPmeComplexStep[steps.length];
			for (int i = 0; i < steps.length; i++) {
				stepInstances[i] = steps[i].createStep(ctx);
			}
			return stepInstances;
		}

		@Override
		public void execute(IPmeExecutionContext ctx) throws PmeException {
			Element inputEl;
			if (source != null) {
				inputEl = ctx.getStack().getVariable(source);
			} else {
				inputEl = ctx.getStack().getCurrentVariable();
			}
			
			ctx.getDebugRecord().log(inputEl, "Input", IfStep.this);
			
			// Unlike the loop and call steps, a missing input is an error here; with null source
			// the message shows 'null'.
			if (inputEl == null) {
				throw new PmeMessageException("Variable '" + source + "' not found.");
			}
			// Exactly one branch runs; an empty branch array just does nothing.
			if (xpathTest.evaluateAsBoolean(inputEl)) {
				ctx.getDebugRecord().log(inputEl, "Selecting true branch", IfStep.this);
				for (IPmeComplexStep cs : whenTrueInstances) {
					cs.execute(ctx);
				}
			} else {
				ctx.getDebugRecord().log(inputEl, "Selecting false branch", IfStep.this);
				for (IPmeComplexStep cs : whenFalseInstances) {
					cs.execute(ctx);
				}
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

	public PrefixNamespace[] getPrefixNamespaces() {
		return prefixNamespaces;
	}

	public void setPrefixNamespaces(PrefixNamespace[] prefixNamespaces) {
		this.prefixNamespaces = prefixNamespaces;
	}

	/**
	 * @return variable name to input
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @param source variable name to input
	 */
	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * @return <code>xpath</code> expression to test
	 */
	public String getTest() {
		return test;
	}

	/**
	 * @param test expression to test. This expression must have singleton type.
	 */
	public void setTest(String test) {
		this.test = test;
	}
	
	/**
	 * @return list of steps to execute if test is true
	 */
	public IPmeComplexStepConfig[] getWhenTrue() {
		return whenTrue;
	}

	/**
	 * @param whenTrue list of steps to execute if test is true
	 */
	public void setWhenTrue(IPmeComplexStepConfig[] whenTrue) {
		this.whenTrue = whenTrue;
	}
	
	/**
	 * @return list of steps to execute if test is false
	 */
	public IPmeComplexStepConfig[] getWhenFalse() {
		return whenFalse;
	}
	
	/**
	 * @param whenFalse list of steps to execute if test is false
	 */
	public void setWhenFalse(IPmeComplexStepConfig[] whenFalse) {
		this.whenFalse = whenFalse;
	}
	
}
