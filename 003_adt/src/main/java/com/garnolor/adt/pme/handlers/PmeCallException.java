/*
 * Reports a failed call to another service. The message starts with a location prefix naming the
 * endpoint, plus the SOAP action when one is given, followed by the caller's message and, in two
 * of the constructors, the response code.
 */
package com.garnolor.adt.pme.handlers;

import com.garnolor.adt.internal.pme.engine.PmeMessageException;

/**
 * Exception thrown when call of another service fails.
 */
public class PmeCallException extends PmeMessageException {

	private static final long serialVersionUID = 1L;
	
	public PmeCallException(String location, String soapAction, String msg, int reponseCode, Throwable cause) {
		// For location "svc", action "act", message "Timeout." and code 504 the message reads
		// "Problem occurred when called service at 'svc:act'. Timeout. Response code: 504."
		super(getLocationMsg(location, soapAction) + msg + " Response code: " + reponseCode + ".", true, cause);
	}
	
	public PmeCallException(String location, String soapAction, String msg, int reponseCode) {
		super(getLocationMsg(location, soapAction) + msg + " Response code: " + reponseCode + ".");
	}
	
	public PmeCallException(String location, String soapAction, String msg) {
		super(getLocationMsg(location, soapAction) + msg);
	}
	
	private static String getLocationMsg(String location, String soapAction) {
		// A null soapAction leaves out the ":action" suffix, so the prefix names only the
		// location.
		if (soapAction != null) {
			return "Problem occurred when called service at '" + location + ":" + soapAction + "'. ";	
		}
		else {
			return "Problem occurred when called service at '" + location + "'. ";
		}
		
	}
	
}
