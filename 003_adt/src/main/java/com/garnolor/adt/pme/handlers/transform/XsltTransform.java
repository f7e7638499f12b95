/*
 * Compiles an XSLT file once into reusable TrAX Templates and then applies them to DOM elements.
 * init resolves the template path through the configuration context and keeps the compiled
 * Templates, which transform passes to TransformUtil with each input element and execution
 * context, so init has to run before any transform call.
 */
package com.garnolor.adt.pme.handlers.transform;

import com.garnolor.adt.internal.pme.engine.TransformUtil;
import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.adt.pme.core.PmeException;
import com.garnolor.dqc.commons.annotations.DisableProtocol;
import com.garnolor.dqc.commons.annotations.FileName;
import com.garnolor.dqc.resources.local.PathException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * XSLT transformation from file. Uses TrAx API
 */
public class XsltTransform implements IPmeXmlTransform
{
	private String template;
	/**
	 * Compiled form of the template file; set only by init and null until then.
	 */
	private Templates transformer;

	public Element transform(Element el, IPmeExecutionContext ctx)
		throws PmeException
	{
		return TransformUtil.transform(transformer,el,ctx);
	}

	@FileName(existing=true)
	@DisableProtocol(resource=true)
	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public void init(IPmeConfigContext ctx)
		throws PmeConfigException
	{
		this.transformer = createTransformer( template, ctx);
	}
	
	/**
	 * Turns each resolution or compile failure into a PmeConfigException for the current
	 * configuration artifact that names the file, keeping the cause's message only for compile
	 * errors.
	 */
	private Templates createTransformer(String transformationFile, IPmeConfigContext ctx)
		throws PmeConfigException
	{
		File xsltF;
		try
		{
			xsltF = ctx.resolveFile(transformationFile);
		} catch (PathException e)
		{
			throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(),"Transform file '"+transformationFile+"' was not found.");
		}
		
		try {
			return TransformUtil.createTransformerTemplates(xsltF, ctx);
		} catch (TransformerConfigurationException e) {
			throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(),"Could not compile transform file '"+transformationFile+"' because of '"+e.getMessage()+"'.");
		} catch (FileNotFoundException e) {
			// This clause stands before the general IOException clause because
			// FileNotFoundException is its subclass; in the other order the code would not
			// compile.
			throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(),"Xslt file '"+transformationFile+"' not found.");
		} catch (SAXException e) {
			throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(),"Could not parse transform file '"+transformationFile+"' as xml file.");
		} catch (IOException e) {
			throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(),"I/O error occurred during reading of the transformation file '"+transformationFile+"'.");
		}
	}
}
