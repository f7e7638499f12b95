/*
 * Serves several SOAP services behind one endpoint and picks the target of each POST by its SOAP
 * action. registerService fills two maps: one keyed by action for findHandle, and one keyed by
 * service name for GET requests. Only services listed in the configured services array get
 * entries. A GET with no service parameter returns an HTML table of services with artifact links
 * that lead back here. start validates the configuration before delegating to the base class.
 */
package com.garnolor.adt.pme.core.receivers;

import com.garnolor.adt.internal.pme.engine.PmeConfigUtil;
import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.IPmeService;
import com.garnolor.adt.pme.core.IPmeServiceContainer;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.dqc.commons.annotations.Invisible;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.dqc.io.commons.MimeType;
import com.garnolor.dqc.model.services.SoapVersion;
import com.garnolor.dqc.web.IWebRequest;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class GroupingSoapReceiver extends AbstractWebReceiver {

	private static final String SOAP_ACTION_PAR_NAME = "SoapAction";
	/**
	 * Keyed by the resolved SOAP action. When two services share an action, the one put last
	 * replaces the earlier one.
	 */
	private Map<String,IPmeService> handlersByAction = new HashMap<>();
	/**
	 * Keyed by service name; only handleGet reads it, to find the service for artifact requests.
	 */
	private Map<String,IPmeService> handlersByServiceName = new HashMap<>();
	private static final String ARTIFACT_NAME = "artifactName";
	
	public static class ServiceAndSoapAction {
		private String name;	
		private String soapAction;

		@Required
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		@Required
		public String getSoapAction() {
			return soapAction;
		}
		
		public void setSoapAction(String soapAction) {
			this.soapAction = soapAction;
		}
		
	}
	
	/**
	 * The configured name and action pairs, read by findSoapAction and checked by start.
	 */
	private ServiceAndSoapAction[] services = new ServiceAndSoapAction[0];

	public ServiceAndSoapAction[] getServices() {
		return services;
	}
	
	public void setServices(ServiceAndSoapAction[] services) {
		this.services = services;
	}
	
	@Override
	public void start(IPmeServiceContainer serviceContainer, IPmeConfigContext ctx) throws PmeConfigException {
		PmeConfigUtil.assertNotNull(services, "Services can't be null.", ctx);
		if (services.length == 0) {
			ctx.getLogger().warn("No services registered.");
		}
		for (ServiceAndSoapAction service : services) {
			PmeConfigUtil.assertNotNull(service.getName(), "Service can't have name null.", ctx);
		}
		// Each pair is compared once, and a missing action stands in as the service name. So a
		// service named A with no action collides with one whose action is A. Duplicates are only
		// logged, never rejected.
		for (int i = 0; i < services.length; i++) {
			for (int j = i+1; j < services.length; j++) {
				String iName = services[i].getName();
				String jName = services[j].getName();

				String iSoapAction = services[i].getSoapAction()!=null?services[i].getSoapAction():iName;
				String jSoapAction = services[j].getSoapAction()!=null?services[j].getSoapAction():jName;
				if (ObjectUtils.objectsEqual(iSoapAction, jSoapAction)) {
					ctx.getLogger().warn("Service with soapAction:'" + iSoapAction + "' is not unique.");
				}
			}			
		}
		// Delegates to the base class once the checks above have run.
		super.start(serviceContainer, ctx);
	}

	@Invisible
	private String getArtifactName(IWebRequest request) {
		return request.getParameter(ARTIFACT_NAME);
	}
	
	@Override
	protected IPmeService findHandle(IWebRequest request) {
		String soapAction = getSoapActionFromPost(request);
		// An unknown or missing action finds no entry, so null is returned.
		return handlersByAction.get(soapAction);
	}

	@Override
	protected void registerService(IPmeService svc) {
		// A service that is not found in the configured array gets no entry in either map and
		// cannot be reached.
		String soapAction = findSoapAction(svc.getName());
		if (soapAction != null) {
			handlersByAction.put(soapAction, svc);
			handlersByServiceName.put(svc.getName(), svc);
		}
	}
	
	private String findSoapAction(String svcName) {
		for (ServiceAndSoapAction svc : services) {
			if (svcName.equals(svc.getName())) {
				// The first entry with a matching name wins. A null action falls back to the name,
				// the same rule start uses.
				return svc.getSoapAction()!=null?svc.getSoapAction():svc.getName();
			}
		}
		
		return null;
	}

	@Invisible
	private String getSoapActionFromPost(IWebRequest request) {
		// For SOAP 1.1 the action comes from the SoapAction header, with '"' fill characters
		// trimmed, so "getOrder" in quotes becomes getOrder.
		if (SoapVersion.SOAP11.equals(soapVersion)) {
			return StringUtil.trimFillChars(request.getRequestHeader(SOAP_ACTION_PAR_NAME), '"');
		} 
		MimeType mime = request.getContentType();
		// Otherwise the action is the action parameter of an application/soap+xml content type;
		// any other content type yields null.
		if (mime.isOfType("application", "soap+xml")) {
			String soapAction = mime.getParam("action");
			soapAction = StringUtil.trimFillChars(soapAction, '"');
			return soapAction;
		}

		return null;
	}
	
	@Invisible
	private String getServiceParameter(IWebRequest request) {
		return request.getParameter("service");
	}
	
	private boolean noSuchService(IWebRequest request) throws IOException {
		request.setResponseHeader("Content-Type", "text/html");
		StringBuilder htmlArtifactsList = new StringBuilder();
		htmlArtifactsList.append("<html>");
		htmlArtifactsList.append("<body>");
		htmlArtifactsList.append("No such service.");
		htmlArtifactsList.append("'.");
		htmlArtifactsList.append("</body>");
		htmlArtifactsList.append("</html>");
		FsUtil.copy(new StringReader(htmlArtifactsList.toString()), new OutputStreamWriter(request.getOutputStream(), "UTF-8"));
		return true;
	}
	
	
	@Override
	protected boolean handleGet(IWebRequest request) throws IOException {
		// With no service parameter everything is listed. An unknown name gets the no-such-service
		// page, and a known service with artifactName is served that artifact.
		String serviceName = getServiceParameter(request);
		if (serviceName == null) {
			return this.listOfServicesAndArtifacts(request);
		}
		
		IPmeService handler = handlersByServiceName.get(serviceName);
		if (handler == null) {
			return noSuchService(request);
		}
		String artifactName = getArtifactName(request);
		if (artifactName != null) {
			return handleArtifact(request, artifactName, handler);
		}
		
		// A known service named without an artifactName is not handled here, so false is returned.
		return false;
	}

	private boolean listOfServicesAndArtifacts(IWebRequest request) throws IOException {
		request.setResponseHeader("Content-Type", "text/html");
		
		StringBuilder htmlArtifactsList = new StringBuilder();
		htmlArtifactsList.append("<html>");
		htmlArtifactsList.append("<body>");

		htmlArtifactsList.append("<table border=\"1\">");
		htmlArtifactsList.append("<h1>Services and their artifacts</h1>");
		htmlArtifactsList.append("<tr><th>Service</th><th>Soap action</th><th>Artifact</th></tr>");

		// Rows follow HashMap order, so they are unsorted, with one row per SOAP action.
		for (Map.Entry<String, IPmeService> service : handlersByAction.entrySet()) {
			IPmeService handler = service.getValue();
			String soapAction = service.getKey();
			
			htmlArtifactsList.append("<tr>");
			htmlArtifactsList.append("<td>");
			htmlArtifactsList.append(handler.getName());
			htmlArtifactsList.append("</td>");
			htmlArtifactsList.append("<td>");
			htmlArtifactsList.append(soapAction);
			htmlArtifactsList.append("</td>");
			htmlArtifactsList.append("<td>");

			// first suppresses the comma before the first link, so artifacts appear as a,b with no
			// trailing separator.
			boolean first = true;
			for (String aName : handler.getArtifactNames()) {
				if (first)
					first = false;
				else
					htmlArtifactsList.append(",");
				// The link carries service and artifactName parameters, the same ones handleGet
				// reads, so following it serves that artifact.
				appendLink(htmlArtifactsList, "",
						aName, "service", handler.getName(),
						ARTIFACT_NAME, aName);
			}
			
			htmlArtifactsList.append("</td>");
			htmlArtifactsList.append("</tr>");
		}

		htmlArtifactsList.append("</table>");
		htmlArtifactsList.append("</body>");
		htmlArtifactsList.append("</html>");
		
		FsUtil.copy(new StringReader(htmlArtifactsList.toString()), new OutputStreamWriter(request.getOutputStream(), "UTF-8"));
		
		
		return true;
	}

	@Override
	@Invisible
	public Collection<IPmeReceiver.RegisteredServiceInfo> getServicesInfo() {
		Collection<IPmeReceiver.RegisteredServiceInfo> infos = new ArrayList<IPmeReceiver.RegisteredServiceInfo>();
		// One info per action key, naming the service and the action it answers to.
		for (Map.Entry<String, IPmeService> service : handlersByAction.entrySet()) {
			infos.add(new IPmeReceiver.RegisteredServiceInfo(service.getValue().getName(),
					"registered on soap action '" + service.getKey() + "'"));
		}
		return infos;
	}
}
