/*
 * Chooses the fault writer for a SOAP version: SOAP11 gets Fault11Writer, and any other value,
 * null included, gets Fault12Writer. A non-null error transformer wraps that writer in
 * XslTransformFaultWriter.
 */
package com.garnolor.adt.pme.core.receivers;

import com.garnolor.adt.pme.handlers.transform.IPmeXmlTransform;
import com.garnolor.dqc.model.services.SoapVersion;

public class FaultWriterFactory {

	public static IPmeFaultWriter create(SoapVersion soapVersion, IPmeXmlTransform errorTransformer) {
		if (errorTransformer != null) {
			return new XslTransformFaultWriter(errorTransformer, create(soapVersion, null));
		}
		
		if (SoapVersion.SOAP11.equals(soapVersion)) {
			return new Fault11Writer();
		}
		return new Fault12Writer();
	}
}
