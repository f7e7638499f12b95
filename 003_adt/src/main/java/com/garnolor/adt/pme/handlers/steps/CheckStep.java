/*
 * Validates a named stack variable against an XPath test and aborts with a computed message when
 * the test fails. The inner instance compiles the test and message expressions with the configured
 * prefix namespaces and requires source. Each execute reads the source variable and throws
 * PmeMessageException if it is absent or if the test evaluates to false.
 */
package com.garnolor.adt.pme.handlers.steps;

import com.garnolor.adt.internal.pme.engine.PmeMessageException;
import com.garnolor.adt.internal.pme.engine.TransformUtil;
import com.garnolor.adt.internal.pme.engine.XPathMessage;
import com.garnolor.adt.internal.pme.engine.XPathRuntime;
import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.adt.pme.core.PmeException;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

public class CheckStep implements IPmeComplexStepConfig {

	private String name;
	private String test;
	private String source;
	private String message;
	/**
	 * Prefix-to-namespace bindings shared by both the test and the message expressions when they
	 * are compiled.
	 */
	private PrefixNamespace[] prefixNamespaces;

	@Override
	public IPmeComplexStep createStep(IPmeConfigContext ctx) throws PmeConfigException {
		return new TheInstance(ctx);
	}

	private class TheInstance implements IPmeComplexStep {

		private XPathRuntime xpathTest;

		private XPathMessage xpathMessage;

		/**
		 * Compiling at creation reports a malformed expression once, as a PmeConfigException tied
		 * to the current configuration artifact, rather than on every execution.
		 */
		public TheInstance(IPmeConfigContext ctx) throws PmeConfigException {
			try {
				xpathTest = TransformUtil.createXPathRuntime(test, prefixNamespaces);
			} catch (XPathExpressionException e) {
				throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(), "Can't compile test xpath expression: '" + test + "'.");
			}
			try {
				xpathMessage = TransformUtil.createXPathMessage(message, prefixNamespaces);
			} catch (XPathExpressionException e) {
				throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(), "Can't compile xpath message expression: '" + message + "'.");
			}
			// Source has no fallback to the current variable, so it is mandatory; this check runs
			// only after both expressions have compiled.
			if (source == null) {
				throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(), "Source must not be null.");
			}
		}

		@Override
		public void execute(IPmeExecutionContext ctx) throws PmeException {
			Element inputEl = ctx.getStack().getVariable(source);
			ctx.getDebugRecord().log(inputEl, "CheckStep input", CheckStep.this);
			if (inputEl == null) {
				throw new PmeMessageException("Variable '" + source + "' not found.");
			}
			// A true test passes silently; for example, count(item) > 0 on an element with no item
			// children is false, and the message expression, evaluated on that same element,
			// becomes the exception text.
			if (!xpathTest.evaluateAsBoolean(inputEl)) {
				throw new PmeMessageException(xpathMessage.evaluate(inputEl));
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

	public String getTest() {
		return test;
	}

	public void setTest(String test) {
		this.test = test;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public PrefixNamespace[] getPrefixNamespaces() {
		return prefixNamespaces;
	}

	public void setPrefixNamespaces(PrefixNamespace[] prefixNamespaces) {
		this.prefixNamespaces = prefixNamespaces;
	}

}
