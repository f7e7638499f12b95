/*
 * Contract for writing a SOAP fault into a web response. There is one variant per fault source: an
 * explicit string and detail, a Throwable, a schema validation failure, and a version mismatch.
 */
package com.garnolor.adt.pme.core.receivers;

import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.dqc.web.IWebRequest;

import java.io.IOException;

public interface IPmeFaultWriter {

	public void writeFault(IWebRequest request, String faultString, String detail, boolean serverError, String serviceName, IPmeExecutionContext ctx) throws IOException;
	
	public void writeFault(IWebRequest request, Throwable e, boolean serverError, String serviceName, IPmeExecutionContext ctx) throws IOException;
	
	public void writeValidateFault(IWebRequest request, String detail, String serviceName, IPmeExecutionContext ctx) throws IOException;
	
	public void writeVersionMismatchFault(IWebRequest request, String serviceName, IPmeExecutionContext ctx) throws IOException;
}
