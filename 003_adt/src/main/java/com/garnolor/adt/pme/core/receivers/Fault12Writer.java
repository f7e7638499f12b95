/*
 * Renders a SOAP fault in the SOAP 1.2 envelope namespace and writes it as the HTTP response with
 * status 500. Each public method maps its arguments to a Sender or Receiver top-level code plus a
 * FaultWriterUtils subcode, then delegates to writeFaultInt. writeFaultInt builds the Code, Reason
 * and Detail elements in a DOM tree and prints it as UTF-8.
 */
package com.garnolor.adt.pme.core.receivers;

import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.util.xml.XmlPrinter;
import com.garnolor.dqc.web.IWebRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class Fault12Writer implements IPmeFaultWriter {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeFault(IWebRequest request, String faultString, String detail, boolean serverError, String serviceName, IPmeExecutionContext ctx) throws IOException {
		writeFaultInt(request, serverError, serverError ? FaultWriterUtils.SERVER : FaultWriterUtils.CLIENT, detail, faultString);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeVersionMismatchFault(IWebRequest request, String serviceName, IPmeExecutionContext ctx) throws IOException {
		// A version mismatch is reported with Code soap:Sender and Subcode soap:VersionMismatch,
		// and has no detail.
		writeFaultInt(request, false, FaultWriterUtils.VERSION_MISMATCH, null, null);	
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeFault(IWebRequest request, Throwable e, boolean serverError, String serviceName, IPmeExecutionContext ctx) throws IOException {	
		// The stack trace goes into Detail and the exception message into the Reason text.
		writeFaultInt(request, serverError, serverError ? FaultWriterUtils.SERVER : FaultWriterUtils.CLIENT, ExceptionUtil.collectStackTrace(e), ExceptionUtil.getExceptionMessage(e));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeValidateFault(IWebRequest request, String detail, String serviceName, IPmeExecutionContext ctx) throws IOException {
		writeFaultInt(request, false, FaultWriterUtils.CLIENT, detail, "The request body content is not valid according to the configured schema.");
	}

	/**
	 * SENDER and RECEIVER index SOAP12_CODES. Slot 0 is an unused placeholder so that these
	 * indexes line up with the constants.
	 */
	public static final int SENDER = 1;
	public static final int RECEIVER = 2;
	private static final String[] SOAP12_CODES = new String[] { "", "soap:Sender", "soap:Receiver" };

	
	private void writeFaultInt(IWebRequest request, boolean serverError, int subcode, String detail, String faultString) throws IOException {
		// Resolved like in Fault11Writer, so a version mismatch gets "Version mismatch" as reason
		// phrase and Text.
		faultString = FaultWriterUtils.getFaultString(faultString, subcode);
		request.setResponseStatus(500, faultString);
		request.setResponseHeader("Content-Type", "text/xml; charset=utf-8");
		OutputStream os = request.getOutputStream();
		
		// The top-level code depends only on serverError and the subcode only on the numeric code.
		// A server error gives soap:Receiver with subcode soap:Server; a validation fault gives
		// soap:Sender with soap:Client.
		String faultCode = SOAP12_CODES[serverError ? RECEIVER : SENDER];
		String faultSubcode = FaultWriterUtils.getFaultCode(subcode);

		try {
			String xml = "<soap:Envelope xmlns:soap='http://www.w3.org/2003/05/soap-envelope' xmlns:xml='http://www.w3.org/XML/1998/namespace'/>";
			Element soapEnv = XmlDomUtil.createRootElementFromString(xml);
			Element soapBody = XmlDomUtil.appendNewElement(soapEnv, "soap:Body");
			Element soapFault = XmlDomUtil.appendNewElement(soapBody, "soap:Fault");
			
			Element soapCode = XmlDomUtil.appendNewElement(soapFault, "soap:Code");
			XmlDomUtil.appendText(XmlDomUtil.appendNewElement(soapCode, "soap:Value"), faultCode);
			Element decSubcode = XmlDomUtil.appendNewElement(soapCode, "soap:Subcode");
			XmlDomUtil.appendText(XmlDomUtil.appendNewElement(decSubcode, "soap:Value"), faultSubcode);
			Element soapReason = XmlDomUtil.appendNewElement(soapFault, "soap:Reason");
			Element soapText = XmlDomUtil.appendNewElement(soapReason, "soap:Text");
			// The language attribute takes the country of the JVM default locale.
			soapText.setAttribute("xml:lang", Locale.getDefault().getCountry());
			XmlDomUtil.appendText(soapText, faultString);
			
			Element detailEl = XmlDomUtil.appendNewElement(soapFault, "soap:Detail");
			// The Detail element is always appended, but it stays empty when detail is null.
			FaultWriterUtils.writeErrorDetail(detailEl, detail);

			XmlPrinter.write(soapEnv, "UTF-8", os, true);

		} catch (SAXException ex) {
			// Wrapping the parse failure keeps IOException as the only checked exception this
			// writer throws.
			throw new IOException("SAXException: " + ex.getMessage());
		}
	}
}
