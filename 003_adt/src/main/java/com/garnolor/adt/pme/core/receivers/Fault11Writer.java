/*
 * Renders a SOAP fault as a SOAP 1.1 envelope and writes it as the HTTP response. Each public
 * method maps its arguments to a numeric fault code, detail text and fault string, then delegates
 * to writeFaultInt. writeFaultInt sets status 500 and the XML content type, builds the envelope as
 * a DOM tree and prints it as UTF-8. Code constants, default fault strings and the detail block
 * come from FaultWriterUtils, which Fault12Writer also uses.
 */
package com.garnolor.adt.pme.core.receivers;

import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.util.xml.XmlPrinter;
import com.garnolor.dqc.web.IWebRequest;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class Fault11Writer implements IPmeFaultWriter {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeFault(IWebRequest request, String faultString, String detail, boolean serverError, String serviceName, IPmeExecutionContext ctx) throws IOException {
		// serverError picks SERVER, giving faultcode soap:Server, or else CLIENT, giving
		// soap:Client; the caller's fault string is kept as given.
		writeFaultInt(request, serverError ? FaultWriterUtils.SERVER : FaultWriterUtils.CLIENT, detail, faultString);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeVersionMismatchFault(IWebRequest request, String serviceName, IPmeExecutionContext ctx) throws IOException {
		writeFaultInt(request, FaultWriterUtils.VERSION_MISMATCH, null, null);
	}
	
	@Override
	public void writeFault(IWebRequest request, Throwable e, boolean serverError, String serviceName, IPmeExecutionContext ctx) throws IOException {	
		// The stack trace becomes the detail and the exception message becomes the fault string.
		writeFaultInt(request, serverError ? FaultWriterUtils.SERVER : FaultWriterUtils.CLIENT, ExceptionUtil.collectStackTrace(e), ExceptionUtil.getExceptionMessage(e));
	}
	
	private void writeFaultInt(IWebRequest request, int code, String detail, String faultString) throws IOException {
		// Only VERSION_MISMATCH and MUST_UNDERSTAND replace the passed text, so CLIENT and SERVER
		// keep it as given, null included. The result is both the HTTP reason phrase and the
		// faultstring text.
		String computedFaultString = FaultWriterUtils.getFaultString(faultString, code);
		request.setResponseStatus(500, computedFaultString);
		request.setResponseHeader("Content-Type", "text/xml; charset=utf-8");
		OutputStream os = request.getOutputStream();
		String faultSubcode = FaultWriterUtils.getFaultCode(code);
		
		try {
			String xml = "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'/>";
			Element root = XmlDomUtil.createRootElementFromString(xml);
			Element body = XmlDomUtil.appendNewElement(root, "soap:Body");
			Element fault = XmlDomUtil.appendNewElement(body, "soap:Fault");
			XmlDomUtil.appendText(XmlDomUtil.appendNewElement(fault, "faultcode"), faultSubcode);
			XmlDomUtil.appendText(XmlDomUtil.appendNewElement(fault, "faultstring"), computedFaultString);
			FaultWriterUtils.writeErrorDetail(XmlDomUtil.appendNewElement(fault, "detail"), detail);

			XmlPrinter.write(root, "UTF-8", os, true);

		} catch (SAXException ex) {
			// Only the message of the parse failure is carried into the IOException, so callers
			// handle a single checked exception type.
			throw new IOException("SAXException: " + ex.getMessage());
		}
	}

	@Override
	public void writeValidateFault(IWebRequest request, String detail, String serviceName, IPmeExecutionContext ctx) throws IOException {
		writeFaultInt(request, FaultWriterUtils.CLIENT, detail, "The request body content is not valid according to the configured schema.");
	}

}
