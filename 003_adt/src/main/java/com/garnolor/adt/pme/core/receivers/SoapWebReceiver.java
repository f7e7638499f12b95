/*
 * Serves each SOAP service at its own path below the receiver and routes requests by path info.
 * registerService keys services by a slash-prefixed name, and findHandle looks up the path info
 * with trailing slashes removed, so POST dispatch and GET pages share one map. A GET at the root
 * lists all services, and a service path lists that service's artifacts. A query string on a
 * service path requests one artifact.
 */
package com.garnolor.adt.pme.core.receivers;

import com.garnolor.adt.pme.core.IPmeService;
import com.garnolor.dqc.commons.annotations.Invisible;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.dqc.web.IWebRequest;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SoapWebReceiver extends AbstractWebReceiver implements IPmeReceiver {

	/**
	 * Keys are "/" plus the service name, matching path info such as /orders.
	 */
	private Map<String, IPmeService> handlers = new HashMap<String, IPmeService>();

	private boolean noSuchService(IWebRequest request) throws IOException {
		request.setResponseHeader("Content-Type", "text/html");
		StringBuilder htmlArtifactsList = new StringBuilder();
		htmlArtifactsList.append("<html>");
		htmlArtifactsList.append("<body>");
		htmlArtifactsList.append("No such service.");
		htmlArtifactsList.append("</body>");
		htmlArtifactsList.append("</html>");
		FsUtil.copy(new StringReader(htmlArtifactsList.toString()), new OutputStreamWriter(request.getOutputStream(), "UTF-8"));
		return true;
	}
	

	private boolean listOfServices(IWebRequest request) throws IOException {
		request.setResponseHeader("Content-Type", "text/html");
		String requestPath = request.getPath();
		// The trailing slash makes service names resolve under the current path, so path /ws plus
		// service orders gives the link /ws/orders.
		if (!requestPath.endsWith("/")) {
			requestPath = requestPath + '/';
		}
		
		StringBuilder htmlArtifactsList = new StringBuilder();
		htmlArtifactsList.append("<html>");
		htmlArtifactsList.append("<body>");

		htmlArtifactsList.append("<table border=\"1\">");
		htmlArtifactsList.append("<h1>List of services</h1>");
		htmlArtifactsList.append("<tr><th>Service name</th></tr>");

		Iterator<IPmeService> serviceIt = handlers.values().iterator();
		while (serviceIt.hasNext()) {
			IPmeService service = serviceIt.next();
			htmlArtifactsList.append("<tr>");
			htmlArtifactsList.append("<td>");
			htmlArtifactsList.append("<a href=\"").append(escapeHtml(requestPath)).append(service.getName()).append("\">");
			htmlArtifactsList.append(service.getName());
			htmlArtifactsList.append("</a>");
			htmlArtifactsList.append("</td>");
			htmlArtifactsList.append("</tr>");
		}

		htmlArtifactsList.append("</table>");
		htmlArtifactsList.append("</body>");
		htmlArtifactsList.append("</html>");
		
		FsUtil.copy(new StringReader(htmlArtifactsList.toString()), new OutputStreamWriter(request.getOutputStream(), "UTF-8"));
		
		
		return true;
	}

	private boolean listOfArtifacts(IWebRequest request, IPmeService handler, String handlerLocation) throws IOException {
		request.setResponseHeader("Content-Type", "text/html");
		
		StringBuilder htmlArtifactsList = new StringBuilder();
		htmlArtifactsList.append("<html>");
		htmlArtifactsList.append("<body>");

		htmlArtifactsList.append("<table border=\"1\">");
		htmlArtifactsList.append("<h1>Artifacts for service '").append(handler.getName()).append("'</h1>");
		htmlArtifactsList.append("<tr><th>Artifact</th></tr>");

		for (String aName : handler.getArtifactNames()) {
			htmlArtifactsList.append("<tr>");
			htmlArtifactsList.append("<td>");
			// Each link is the service location plus the URL-encoded artifact name as the whole
			// query string, which handleGet passes back as the artifact name.
			htmlArtifactsList.append("<a href=\"").append(escapeHtml(handlerLocation)).append("?").append(URLEncoder.encode(aName, "UTF-8")).append("\">");
			htmlArtifactsList.append(aName).append("</a>");
			htmlArtifactsList.append("</td>");
			htmlArtifactsList.append("</tr>");
		}

		htmlArtifactsList.append("</table>");
		htmlArtifactsList.append("</body>");
		htmlArtifactsList.append("</html>");
		
		FsUtil.copy(new StringReader(htmlArtifactsList.toString()), new OutputStreamWriter(request.getOutputStream(), "UTF-8"));
		
		
		return true;
	}

	/**
	 * Escapes the five characters that matter in HTML text and quoted attributes, so a&b becomes
	 * a&amp;b; a null input returns null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	protected void registerService(IPmeService svc) {
		handlers.put("/" + svc.getName(), svc);
	}

	@Override
	protected IPmeService findHandle(IWebRequest request) {
		String pathInfo = request.getPathInfo();
		// Removing every trailing slash lets /orders/ and /orders// reach the service registered
		// as /orders. A null path info finds nothing.
		while (pathInfo != null && pathInfo.endsWith("/")) {
			pathInfo = pathInfo.substring(0, pathInfo.length() - 1);
		}
		return handlers.get(pathInfo);
	}

	@Override
	protected boolean handleGet(IWebRequest request) throws IOException {
		String pathInfo = request.getPathInfo();
		// Null, empty or a single slash means the receiver root, which gets the service list.
		if (pathInfo == null || Arrays.asList("", "/").contains(pathInfo)) {
			return listOfServices(request);
		}
		
		IPmeService handler = findHandle(request);
		if (handler == null) {
			return noSuchService(request);
		} 

		String queryString = request.getQueryString();
		if (queryString != null) {
			// The whole raw query string is taken as the artifact name, so /orders?schema.xsd asks
			// for schema.xsd.
			return handleArtifact(request, queryString, handler);
		}

		// The request path serves as the base of each artifact link.
		return listOfArtifacts(request, handler, request.getPath());
	}

	@Override
	@Invisible
	public Collection<IPmeReceiver.RegisteredServiceInfo> getServicesInfo() {
		Collection<IPmeReceiver.RegisteredServiceInfo> infos = new ArrayList<IPmeReceiver.RegisteredServiceInfo>();
		for (Map.Entry<String, IPmeService> service : handlers.entrySet()) {			
			// Each entry shows the receiver location followed by its key, so a location ending in
			// /ws gives .../ws/orders.
			infos.add(new IPmeReceiver.RegisteredServiceInfo(service.getValue().getName(), "registered on '" 
					+ getLocation() + service.getKey() + "'"));
		}
		return infos;
	}
}
