/*
 * Configures a three-stage service handler: it transforms the incoming element with an input XSLT,
 * sends the result to another service through the configured call, and transforms the reply with
 * an output XSLT. Creating a handler compiles both stylesheets into reusable Templates, builds the
 * call executor and registers the wsdl and description artifacts. Any resolution, parse or compile
 * problem therefore surfaces as a PmeConfigException at that point, not on a request. When
 * debugging is on, the element from each stage is logged.
 */
package com.garnolor.adt.pme.handlers;

import com.garnolor.adt.internal.pme.engine.ArtifactContainer;
import com.garnolor.adt.internal.pme.engine.TransformUtil;
import com.garnolor.adt.pme.core.IPmeCall;
import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.IPmeDebugRecord;
import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.adt.pme.core.IPmeServiceHandlerConfig;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.adt.pme.core.PmeException;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.resources.local.PathException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Service which transforms the received row by XSLT, calls another service
 * and transforms its result by XSLT.
 */
public class SimpleXsltService extends AbstractPmeService {
	
	private String inputXslt;
	private String outputXslt;
	/**
	 * Must be set before createHandler, because the handler constructor calls createExecutor on it
	 * directly.
	 */
	private IPmeCall call;
	
	public String getInputXslt() {
		return inputXslt;
	}
	
	public void setInputXslt(String inputXslt) {
		this.inputXslt = inputXslt;
	}
	
	public String getOutputXslt() {
		return outputXslt;
	}
	
	public void setOutputXslt(String outputXslt) {
		this.outputXslt = outputXslt;
	}

	@Override
	public IPmeServiceHandlerConfig.IServiceHandler createHandler(IPmeConfigContext ctx) throws PmeConfigException {
		return new TheInstance(ctx);
	}

	private class TheInstance implements IServiceHandler {

		private final IPmeConfigContext ctx;
		/**
		 * Compiled once when the handler is created; a Templates object can be shared by
		 * concurrent requests.
		 */
		private final Templates inputTransformer;
		private final Templates outputTransformer;
		private final IPmeCall.IPmeCallExecutor callExecutor;
		private final ArtifactContainer artifacts;

		public TheInstance(IPmeConfigContext ctx) throws PmeConfigException {
			this.ctx = ctx;
			this.artifacts = new ArtifactContainer(ctx);
			// The executor is built before the stylesheets, so a bad call configuration fails
			// before any XSLT file is read.
			this.callExecutor = call.createExecutor(ctx);
			inputTransformer = createTransformer(inputXslt, "inputXslt");
			outputTransformer = createTransformer(outputXslt, "outputXslt");
			artifacts.registerArtifact(SimpleXsltService.this.getWsdl(), "wsdl");
			artifacts.registerArtifact(SimpleXsltService.this.getDescriptionFile(), "description");
		}

		@Override
		public Element execute(Element input, IPmeExecutionContext execContext) throws PmeException {
			Element transformedInput = TransformUtil.transform(inputTransformer, input, execContext); 
			IPmeDebugRecord debugLogger = execContext.getDebugRecord();
			if (debugLogger.debug()) {
				debugLogger.log(transformedInput, "Simple xslt service input");
			}
			// The call receives the transformed input, not the original element.
			Element callResult = callExecutor.execute(transformedInput, execContext);
			if (debugLogger.debug()) {
				// The raw call result is logged with a null operation label.
				debugLogger.log(callResult, null);
			}
			Element transformedOutput = TransformUtil.transform(outputTransformer, callResult, execContext);
			if (debugLogger.debug()) {
				debugLogger.log(transformedOutput, "Simple xslt service output");
			}
			return transformedOutput;
		}
		
		@Override
		public InputStream getArtifact(String name) {
			return artifacts.getArtifact(name);
		}
		

		@Override
		public Collection<String> getArtifactNames() {
			return artifacts.getArtifactNames();
		}
		
		/**
		 * Resolves the file through the config context, then compiles it. Each kind of failure
		 * becomes a PmeConfigException whose message names the file; artifactName is not used
		 * here.
		 */
		private Templates createTransformer(String transformationFile, String artifactName) throws PmeConfigException {
			try {
				File xsltF = ctx.resolveFile(transformationFile);
				Templates tr = TransformUtil.createTransformerTemplates(xsltF, ctx);
				// A null Templates from TransformUtil is returned as it is and stored for execute
				// to use.
				if (tr == null) {
					return null;
				}
				return tr;
			}
			catch (FileNotFoundException e) {
				throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(), "Template '" + transformationFile + "' not found.");
			}
			catch (TransformerException e) {
				// The stylesheet location is appended only when the exception carries a locator.
				throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(), "Problem when compiling template '" + transformationFile + "': " + ExceptionUtil.getExceptionMessage(e) + (e.getLocator() != null ? e.getLocationAsString() : ""));
			}
			catch (PathException e) {
				// A PathException means the name could not be resolved at all, which is separate
				// from the file-not-found case above.
				throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(), "Can't find '" + transformationFile + "'.");
			}
			catch (SAXException e) {
				throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(), "Could not parse transform file '" + transformationFile + "' as xml file.");
			}
			catch (IOException e) {
				throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(), "I/O error occurred during reading of the transformation file '" + transformationFile + "'.");
			}
		}
		
	}

	/**
	 * Return a config for call another service.
	 * @return the caller of next service.
	 */
	public IPmeCall getCall() {
		return call;
	}

	/**
	 * Set the caller of another service.
	 */
	public void setCall(IPmeCall call) {
		this.call = call;
	}

}
