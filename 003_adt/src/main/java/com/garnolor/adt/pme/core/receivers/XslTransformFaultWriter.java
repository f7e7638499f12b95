/*
 * Builds fault responses by creating a small "error" DOM element, running it through a configured
 * XML transform and writing the result as the web response. Every fault variant funnels into the
 * string-based writeFault. The transform's output decides the HTTP status: a SOAP Envelope whose
 * Body holds a Fault is sent with status 500, and anything else is sent with 200 and a SOAPAction
 * header. If the transform fails with a PmeException, the response is written by the fallback
 * writer instead.
 */
package com.garnolor.adt.pme.core.receivers;

import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.adt.pme.core.PmeException;
import com.garnolor.adt.pme.handlers.transform.IPmeXmlTransform;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.web.IWebRequest;

import java.io.IOException;

import org.w3c.dom.Element;

public class XslTransformFaultWriter implements IPmeFaultWriter {
    
    /**
     * Applied to every error element built here; only its output reaches the client.
     */
    private final IPmeXmlTransform errorTransformer;
    /**
     * Used only when the transform fails, so it must not route back into this writer.
     */
    private final IPmeFaultWriter defaultFaultWriter;

    public XslTransformFaultWriter(IPmeXmlTransform errorTransformer, IPmeFaultWriter defaultFaultWriter) {
        this.errorTransformer = errorTransformer;
        this.defaultFaultWriter = defaultFaultWriter;
    }

    @Override
    public void writeFault(IWebRequest request, String faultString, String detail, boolean serverError, String serviceName, IPmeExecutionContext ctx)
            throws IOException {

        try {
            Element el = getTransformedFault(faultString, detail, serverError, serviceName, ctx);
            writeResponse(request, el, serviceName);
        }
        catch (PmeException e1) {
            // The fallback receives the transform's exception, not the original fault text, and a
            // null service name.
            defaultFaultWriter.writeFault(request, e1, serverError, null, ctx);
        }
    }

    @Override
    public void writeVersionMismatchFault(IWebRequest request, String serviceName, IPmeExecutionContext ctx)
            throws IOException {
        // Reported as a non-server fault with no detail and no service name.
        writeFault(request, "version mismatch", null, false, null, ctx);
    }
    
    @Override
    public void writeValidateFault(IWebRequest request, String detail, String serviceName, IPmeExecutionContext ctx)
            throws IOException {
        writeFault(request, "validation failure", detail, false, serviceName, ctx);
    }
    
    @Override
    public void writeFault(IWebRequest request, Throwable e, boolean serverError, String serviceName, IPmeExecutionContext ctx) throws IOException {
        // The exception's message becomes the fault string, and its collected stack trace becomes
        // the detail.
        String faultString = ExceptionUtil.getExceptionMessage(e);
        String detail = ExceptionUtil.collectStackTrace(e);
        writeFault(request, faultString, detail, serverError, serviceName, ctx);
    }
    
    private Element getTransformedFault(String msg, String detail, boolean serverError, String serviceName, IPmeExecutionContext ctx) throws PmeException {
        // The correlation id is the same one that FileLogger uses to name a request's debug file,
        // so a fault can be matched to its log.
        Element el = buildError(msg, detail, serverError, serviceName, ctx.getCorrelationId());
        return errorTransformer.transform(el, ctx);
    }

    private static Element buildError(String msg, String detail, boolean serverError, String serviceName, long correlationId) {
        Element rootEl = XmlDomUtil.createSingleElementDocument("error");
        
        appendTextEl(rootEl, "correlationId", String.valueOf(correlationId));
        // The message fills both the name element and the message element.
        appendTextEl(rootEl, "name", msg);
        appendTextEl(rootEl, "message", msg);
        appendTextEl(rootEl, "detail", detail);
        // Encoded as the literal text "true" or "false" so that the stylesheet can test it.
        appendTextEl(rootEl, "serverError", serverError ? "true" : "false");
        
        return rootEl;
    }

    private static void appendTextEl(Element parentEl, String elName, String text) {
        XmlDomUtil.appendText(XmlDomUtil.appendNewElement(parentEl, elName), text);
    }

    private void writeResponse(IWebRequest request, Element faultElement, String serviceName) throws IOException {
        // The status depends on what the stylesheet produced, not on serverError. For example, a
        // server error whose transform returns a plain element is still sent as 200 OK.
        if (isSoapFault(faultElement)) {
            request.setResponseStatus(500, "SOAP error");
            request.setResponseHeader("Content-Type", "text/xml; charset=utf-8");
            XmlDomUtil.writeXml(faultElement, request.getOutputStream());
        }
        else {
            request.setResponseStatus(200, "OK");
            request.setResponseHeader("Content-Type", "text/xml; charset=utf-8");
            request.setResponseHeader("SOAPAction", "\"" + serviceName + "\"");
            XmlDomUtil.writeXml(faultElement, request.getOutputStream());
        }
    }

    private boolean isSoapFault(Element element) {
        // Only the first Body child is examined. An Envelope without a Body, or a Body without a
        // Fault child, counts as a normal response.
        if (! "Envelope".equals(element.getLocalName())) {
            return false;
        }

        Element[] kids = XmlDomUtil.getChildElementsByTagName(element, "Body");
        if (kids.length == 0) {
            return false;
        }
        element = kids[0];
        kids = XmlDomUtil.getChildElementsByTagName(element, "Fault");
        return kids.length > 0;
    }
    
}
