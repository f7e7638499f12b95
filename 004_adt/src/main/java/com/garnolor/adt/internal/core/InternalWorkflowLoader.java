/*
 * Turns a workflow configuration file into an IEwfExecutionWorkflow model. readRootElement parses
 * the file into a DOM root element and wraps parse and I/O failures in EwfConfigException. load
 * fills a new EwfExecutionWorkflow bean from that element by reflection through XmlBeanWriter,
 * then hands it to EwfExecutionWorkflowModel.createModel. On request, a private walker is passed
 * to the writer so that comment-namespace text is copied onto input variable definitions during
 * deserialization.
 */
package com.garnolor.adt.internal.core;

import com.garnolor.adt.config.EwfExecutionWorkflow;
import com.garnolor.adt.config.EwfVariables;
import com.garnolor.adt.core.EwfNamedSourceTools;
import com.garnolor.adt.core.IEwfExecutionWorkflow;
import com.garnolor.adt.internal.core.model.EwfExecutionWorkflowModel;
import com.garnolor.adt.internal.core.runtime.EwfConfigException;
import com.garnolor.dqc.commons.beanwriter.ICustomizerWalker;
import com.garnolor.dqc.commons.beanwriter.PropertyException;
import com.garnolor.dqc.commons.beanwriter.ReflectionPropertyAccessor;
import com.garnolor.dqc.commons.beanwriter.XmlBeanWriter;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.reflect.SimplePropertySelector;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.util.xml.XmlNamespaceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Loads EwfExecutionWorkflow from configuration XML.
 */
public class InternalWorkflowLoader {

    /**
     * Reads the root element of the workflow configuration XML.
     */
    private static Element readRootElement(File workflowConfiguration) throws EwfConfigException {
    	Element element = null;
		try {
			// The stream is opened straight from the file, so a missing or unreadable file arrives
			// as an IOException and is reported as an I/O problem.
			element = XmlDomUtil.createRootElement(new FileInputStream(workflowConfiguration), true, true);
		} catch (MalformedURLException e) {
			throw new EwfConfigException("Problem retrieving file's URL", e);
		} catch (SAXException e) {
			throw new EwfConfigException("Problem parsing config file", e);
		} catch (IOException e) {
			throw new EwfConfigException("IO problem reading config file", e);
		}

        return element;
    }

    /**
     * Loads EwfExecutionWorkflow from configuration XML.
     */
    public static IEwfExecutionWorkflow load(String sourceId, File configFile, boolean readCommentsForInputVariables) throws EwfConfigException {
		EwfExecutionWorkflow wf = new EwfExecutionWorkflow();
		try {
			Element rootEl = readRootElement(configFile);

    		XmlBeanWriter xmlWriter = new XmlBeanWriter(new SimplePropertySelector(),
    				new ReflectionPropertyAccessor());
    		// Only this branch passes the walker, which is what copies comment text onto input
    		// variables.
    		if (readCommentsForInputVariables) {
    		    xmlWriter.deserializeProperties(wf, rootEl, new InputVariableCommentCustomizerWalker());
    		} else {
                xmlWriter.deserializeProperties(wf, rootEl);
    		}
		} catch (PropertyException e1) {
			throw new EwfConfigException("Property exception when building model", e1);
		} catch (ReflectionException e) {
			throw new EwfConfigException("Reflection exception when building model", e);
		}

        // The id is composed from the source id and the file's name without its directory, and
        // only after deserialization has succeeded.
        String wfId = EwfNamedSourceTools.composeWsName(sourceId, configFile.getName());
        return EwfExecutionWorkflowModel.createModel(wf, wfId);
    }

    /**
     * Remembers the object last handed over through up or either down overload; progressXml sets
     * that object's comment only when it is an EwfInputVariable, and leaves other objects
     * untouched.
     */
    private static class InputVariableCommentCustomizerWalker implements ICustomizerWalker {
        private Object element;
        @Override
        public void up(Object element) {
            this.element = element;
        }
        @Override
        public void down(Object element, int order) {
            this.element = element;
        }
        @Override
        public void down(Object element, String name) {
            this.element = element;
        }
        @Override
        public void appendXmlTo(Element el) {
            // NOP
        }

        @Override
        public void progressXml(Element el) {
            // Relies on up or down having already moved element to the bean that matches el.
            if (element instanceof EwfVariables.EwfInputVariable) {
                ((EwfVariables.EwfInputVariable)element).doSetComment(getComment(el));
            }
        }

        /**
         * Returns the text collected from the comment-namespace child named comment, or null when
         * el has none; null is still passed to doSetComment, so the variable's comment becomes
         * null.
         */
        private static String getComment(Element el) {
            Element commentEl = XmlDomUtil.getSingleChildNS(el, XmlNamespaceInfo.NS_COMMENT.getURI(), "comment", false);
            if (commentEl != null) {
                return XmlDomUtil.getTextFromChilds(commentEl);
            } else {
                return null;
            }
        }

    }
}
