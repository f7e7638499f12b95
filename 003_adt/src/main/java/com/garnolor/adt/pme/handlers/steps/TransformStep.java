package com.garnolor.adt.pme.handlers.steps;

import com.garnolor.adt.internal.pme.engine.TransformUtil;
import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.IPmeDebugRecord;
import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.adt.pme.core.PmeException;
import com.garnolor.adt.pme.handlers.transform.IPmeXmlTransform;

import org.w3c.dom.Element;

/**
 * Transforms the incoming element. 
 * <pre class="codeblock">
 *   &lt;var:TransformStep&gt;
 *   	&lt;var:transformation>
 *   		&lt;var:XsltTransform template="" />;
 *   	&lt;/var:transformation>
 *   &lt;/var:TransformStep&gt;
 * </pre>
 * 
 * <b>Attributes:</b>
 * 	<dl>
 * 		<dt>name</dt>
 * 		<dd>Name of the step. Used in debug for distinguishing of steps.</dd>
 * 		<dt>variable</dt>
 * 		<dd>Name of the variable to transform. If not set, then current element is used.</dd>
 *  	</dl>
 * <br>
 * <b>Sub elements</b>:
 * 	<dl>
 * 		<dt>transformation</dt>
 * 		<dd>{@link XsltTransform XSLT transformation defined in xslt file}</dd>
 * 	</dl>
 */
public class TransformStep implements IPmeComplexStepConfig {

	private String name = "TransformStep";
	private IPmeXmlTransform transformation;
	private String variable;
	
	/**
	 * Each call creates a new instance that calls init on the shared transformation, so the
	 * template is compiled again for every instance.
	 */
	public IPmeComplexStep createStep(final IPmeConfigContext ctx) throws PmeConfigException {
		return new TheInstance(ctx);
	}
	
	/**
	 * Instance of the step.
	 */
	private class TheInstance implements IPmeComplexStep {

		public TheInstance(IPmeConfigContext ctx) throws PmeConfigException {
			// Without a transformation the step is a no-op; init is skipped so no template is
			// loaded at configuration time.
			if (transformation==null) return;
		
			transformation.init(ctx);
		}
		
		public void execute(IPmeExecutionContext ctx) throws PmeException
		{
			// Mirrors the constructor: a step built without a transformation does nothing when
			// run.
			if (transformation==null) return;

			Element inputEl;
			if (variable != null)
				inputEl = ctx.getStack().getVariable(variable);
			else
				inputEl = ctx.getStack().getCurrentVariable();
			IPmeDebugRecord debugLogger = ctx.getDebugRecord();
			
			// The input is logged before the null check, so a missing variable still shows up in
			// debug output.
			if (debugLogger.debug())
				debugLogger.log(inputEl,"TransformStep input",TransformStep.this);
			
			// A missing variable or current element ends the step silently instead of failing.
			if (inputEl == null) return;
			
			Element outputEl = transformation.transform(inputEl, ctx);
			// The output is merged into the input in REPLACE mode first, and the stack then swaps
			// the input for the output; both run on every transform.
			TransformUtil.mergeElement(inputEl, outputEl, XmlTransformMode.REPLACE, ctx.getStack());
			ctx.getStack().replace (inputEl, outputEl);
			
			if (debugLogger.debug())
				debugLogger.log(outputEl,"TransformStep output",TransformStep.this);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVariable() {
		return variable;
	}

	public void setVariable(String variable) {
		this.variable = variable;
	}

	public IPmeXmlTransform getTransformation() {
		return transformation;
	}

	public void setTransformation(IPmeXmlTransform transformation) {
		this.transformation = transformation;
	}
}
