package com.garnolor.adt.pme.handlers.steps;

import com.garnolor.adt.internal.pme.engine.TransformUtil;
import com.garnolor.adt.internal.pme.engine.XPathRuntime;
import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.adt.pme.core.PmeException;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

/**
 * Perform foreach loop. Current variable is set for each loop item.
 */
public class ForEachStep implements IPmeComplexStepConfig {
	
	private String name;
	private String iterationXPath;
	private String targetVariable;
	private PrefixNamespace[] prefixNamespaces;
	private IPmeComplexStepConfig[] steps;
	private String source;

	@Override
	public IPmeComplexStep createStep(IPmeConfigContext ctx) throws PmeConfigException {
		return new TheInstance(ctx);
	}
	
	/**
	 * @return xpath expression returning elements. Loop is performed on those elements.
	 */
	public String getIterationXPath() {
		return iterationXPath;
	}
	
	/**
	 * @param iterationXPath xpath expression returning elements. Loop is performed on those elements.
	 */
	public void setIterationXPath(String iterationXPath) {
		this.iterationXPath = iterationXPath;
	}

	/**
	 * Runtime form of the loop; child steps are created before the xpath is compiled.
	 */
	private class TheInstance implements IPmeComplexStep {

		private final XPathRuntime xpath;
		private final IPmeComplexStep[] stepInstances;

		public TheInstance(IPmeConfigContext ctx) throws PmeConfigException {
			// Steps has no default, so an unset steps array fails here with a
			// NullPointerException.
			stepInstances = new IPmeComplexStep[steps.length];
			for (int i = 0; i < steps.length; i++) {
				stepInstances[i] = steps[i].createStep(ctx);
			}
			try {
				xpath = TransformUtil.createXPathRuntime(iterationXPath, prefixNamespaces);
			} catch (XPathExpressionException e) {
				throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(), "Can't compile xpath expression: '" + iterationXPath + "'.");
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
			// A missing input skips the loop without error.
			if (inputEl == null) {
				return;
			}
			Element[] loopEls = xpath.evaluteToElements(inputEl);
			if (stepInstances.length == 0 || loopEls.length == 0) {
				return;
			}
			for (Element loopEl : loopEls) {
				// Each item gets its own stack frame, so the current and target variables set
				// below are dropped again by the pop at the end of the iteration.
				ctx.getStack().push();
				ctx.getStack().setCurrentVariable(loopEl);
				if (targetVariable != null) {
					ctx.getStack().setVariable(loopEl, targetVariable);
				}
				for (IPmeComplexStep cs : stepInstances) {
					cs.execute(ctx);
				}
				// Pop is not in a finally block; an exception from a child step leaves the pushed
				// frame on the stack.
				ctx.getStack().pop();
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
	 * @return steps, which will be executed for each loop item
	 */
	public IPmeComplexStepConfig[] getSteps() {
		return steps;
	}
	
	/**
	 * @param steps steps, which will be executed for each loop item
	 */
	public void setSteps(IPmeComplexStepConfig[] steps) {
		this.steps = steps;
	}
	
	/**
	 * @return target variable, into which current item will store reference. May be null if item should
	 * not be stored.
	 */
	public String getTargetVariable() {
		return targetVariable;
	}
	
	/**
	 * @param targetVariable target variable, into which current item will store reference. May be null 
	 * if item should not be stored.
	 */
	public void setTargetVariable(String targetVariable) {
		this.targetVariable = targetVariable;
	}
	
	public String getSource() {
		return source;
	}
	
	public void setSource(String source) {
		this.source = source;
	}
	
}
