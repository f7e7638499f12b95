/*
 * Holds the fault code constants and helpers shared by both fault writers. They map a code to its
 * subcode name and default fault string, and append the error detail block.
 */
package com.garnolor.adt.pme.core.receivers;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;

import org.w3c.dom.Element;

class FaultWriterUtils {
	
	public static final int VERSION_MISMATCH = 1;
	public static final int MUST_UNDERSTAND = 2;
	public static final int CLIENT = 3;
	public static final int SERVER = 4;
	
	private static final String[] SOAP_FAULT_SUBCODES = new String[] { "", "soap:VersionMismatch", "soap:MustUnderstand", "soap:Client", "soap:Server" };

	static String getFaultString(String faultString, int code) {
		switch (code) {
		case VERSION_MISMATCH:
			return "Version mismatch";
		case MUST_UNDERSTAND:
			return "Must understand";
		default:		
			return faultString;
		}
	}

	static String getFaultCode(int code) {
		// Codes 1 to 4 index the table, so CLIENT (3) gives soap:Client. Code 0 gives an empty
		// string, and any other value throws ArrayIndexOutOfBoundsException.
		return SOAP_FAULT_SUBCODES[code];
	}

	static void writeErrorDetail(Element eDetail, String detail) {
		if (detail == null) {
			return;
		}

		eDetail.setAttribute("xmlns:e", "http://www.garnolor.com/ws/error");
		Element eError = XmlDomUtil.appendNewElement(eDetail, "e:error");
		Element eDetailMsg = XmlDomUtil.appendNewElement(eError, "e:detailMessage");
		XmlDomUtil.appendText(eDetailMsg, detail);
	}
}
