/*
 * Contract for a receiver that starts against a service container and reports what it serves. It
 * reports either as console text or as one RegisteredServiceInfo per registration.
 */
package com.garnolor.adt.pme.core.receivers;

import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.IPmeServiceContainer;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.dqc.commons.annotations.AvailableImplementations;
import com.garnolor.dqc.commons.annotations.Invisible;

import java.util.Collection;

/**
 * Receiver of SOAP messages.
 * 
 */
@AvailableImplementations({ GroupingSoapReceiver.class, SoapWebReceiver.class })
public interface IPmeReceiver {

	public void start(IPmeServiceContainer serviceContainer, IPmeConfigContext ctx) throws PmeConfigException;

	@Invisible
	public String getConsoleInfo();

	@Invisible
	public Collection<RegisteredServiceInfo> getServicesInfo();

	
	// Immutable pair of a service name and a receiver-specific description of where that service
	// is registered, such as its SOAP action or location.
	public static class RegisteredServiceInfo {
		private final String serviceName;
		private final String receiverServiceInfo;
		
		public RegisteredServiceInfo(String serviceName, String receiverServiceInfo) {
			this.serviceName = serviceName;
			this.receiverServiceInfo = receiverServiceInfo;
		}
		
		public String getServiceName() {
			return serviceName;
		}
		
		public String getReceiverServiceInfo() {
			return receiverServiceInfo;
		}		
	}
}
