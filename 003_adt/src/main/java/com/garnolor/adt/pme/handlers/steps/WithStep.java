package com.garnolor.adt.pme.handlers.steps;

import com.garnolor.adt.internal.pme.engine.PmeMessageException;
import com.garnolor.adt.internal.pme.engine.TransformUtil;
import com.garnolor.adt.internal.pme.engine.XPathRuntime;
import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.adt.pme.core.PmeException;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

/**
 * Runs the sub steps with the first element selected by the path as the current element. <br> 
 * If source attribute is not set, then current variable
 * is considered.
 * <pre class="codeblock">
 *   &lt;var:WithStep path="./fu" source="request">
 *     &lt;var:steps>
 *      \/\* elements on fu element *\/
 *     &lt;/var:steps>
 *   &lt;/var:WithStep&gt;
 * </pre>
 * 
 * <b>Attributes:</b>
 * 	<dl>
 * 		<dt>name</dt>
 * 		<dd>Name of the step. Used in debug for distinguishing of steps.</dd>
 * 		<dt>source</dt>
 * 		<dd>Variable name of element to filter input by XPath. If not set, then the current element is used.</dd> 
 * 		<dt>path</dt>
 * 		<dd>XPath filter.</dd>
 * 		<dt>prefixNamespaces</dt>
 * 		<dd>Definition of namespaces used by filter.</dd>
 * 		<dt>targetVariable</dt>
 * 		<dd>Variable name where the selected element is saved. If null, then result is lost.</dd>
 *  	</dl>
 * <br>
 * <b>Sub elements</b>:
 * 	<dl>
 * 		<dt>steps</dt>
 * 		<dd>{@link IPmeComplexStepConfig Steps} evaluated on limited element.</dd>
 * 	</dl>
 */
public class WithStep implements IPmeComplexStepConfig
{
	private String name;
	private String source;
	private String path;
	private String targetVariable;
	private IPmeComplexStepConfig[] steps = new IPmeComplexStepConfig[0];
	private PrefixNamespace[] prefixNamespaces;
	
	@Override
	public IPmeComplexStep createStep(final IPmeConfigContext ctx) throws PmeConfigException
	{
		return new TheInstance(ctx);
	}
	
	/**
	 * Instance of the step.
	 */
	private class TheInstance implements IPmeComplexStep {
		private final XPathRuntime xpath;
		private final IPmeComplexStep[] stepInstances;

		public TheInstance(IPmeConfigContext ctx) throws PmeConfigException {
			// The path is required; a missing path fails at configuration time rather than on the
			// first request.
			if(path == null)
				throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(), "Path must not be null.");
			try
			{
				// The XPath is compiled once per instance, so a bad expression is reported as a
				// configuration error together with the path.
				xpath = TransformUtil.createXPathRuntime(path,prefixNamespaces);
			} catch (XPathExpressionException e)
			{
				throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(), "Can't compile xpath expression: '"+path+"'.");
			}
			// Sub-step instances are created in configuration order and run in that order on every
			// execution.
			stepInstances = new IPmeComplexStep[steps.length];
			for (int i = 0; i < stepInstances.length; i++)
				stepInstances[i] = steps[i].createStep(ctx);
		}
		
		@Override
		public void execute(IPmeExecutionContext ctx) throws PmeException
		{
			Element inputEl;
			if (source != null)
				inputEl = ctx.getStack().getVariable(source);
			else
				inputEl = ctx.getStack().getCurrentVariable();

			// No null check is made on the input, so a missing source variable is passed straight
			// to the XPath evaluation.
			ctx.getDebugRecord().log(inputEl,"WithStep input",WithStep.this);

			Element[] pathEls = xpath.evaluteToElements(inputEl);
			// An empty selection aborts the request with a message, and none of the sub steps run.
			if (pathEls.length == 0)
				throw new PmeMessageException("No element found.");
			
			// Push and pop bracket the sub steps so the current element they see is the selected
			// one. Pop is not in a finally block, so an exception from a sub step leaves the
			// pushed frame on the stack.
			ctx.getStack().push();
			// Only the first match is used; any further matches are ignored.
			ctx.getStack().setCurrentVariable(pathEls[0]);
			ctx.getDebugRecord().log(pathEls[0],"WithStep selected element",WithStep.this);
			for (int i = 0; i < stepInstances.length; i++)
			{
				stepInstances[i].execute(ctx);
			}
			ctx.getStack().pop();

			// The variable is set after pop, so it lives in the caller's frame and still holds the
			// first selected element after the sub steps ran on it.
			if (targetVariable != null)
				ctx.getStack().setVariable(pathEls[0], targetVariable);
			// After pop this logs the caller's current element, not the selected one.
			ctx.getDebugRecord().log(ctx.getStack().getCurrentVariable(),"WithStep output", WithStep.this);
		}
	}
	
	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTargetVariable() {
		return targetVariable;
	}

	public void setTargetVariable(String targetVariable) {
		this.targetVariable = targetVariable;
	}
	
	public IPmeComplexStepConfig[] getSteps() {
		return steps;
	}

	public void setSteps(IPmeComplexStepConfig[] steps) {
		this.steps = steps;
	}

	public PrefixNamespace[] getPrefixNamespaces() {
		return prefixNamespaces;
	}

	public void setPrefixNamespaces(PrefixNamespace[] prefixNamespaces) {
		this.prefixNamespaces = prefixNamespaces;
	}
}
