/*
 * Lists the services the mapper engine defines, each with links to its artifacts, and also serves
 * the artifact content itself. doGet branches on the artifact parameter. Without it, doGet renders
 * a table of service names and link lists. With it, handleArtifact looks up the named service and
 * artifact and copies the raw stream to the response. On a failed lookup it writes a small HTML
 * page through writeWrongRequest, whose message escapeHtml escapes. Each generated link carries
 * both parameters, so following one re-enters doGet on the artifact branch.
 */
package com.garnolor.adt.pme.webconsole;

import com.garnolor.adt.internal.pme.engine.ServiceMapperEngine;
import com.garnolor.adt.pme.core.IPmeService;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.IPageHandler;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.Link;
import com.garnolor.dqc.web.page.elements.Paragraph;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.Collection;

/**
 * Page for displaying running services and their artifacts.
 */
public class RunningServicesPage implements IPageHandler {
    /**
     * Mapper engine.
     */
    private final ServiceMapperEngine engine;

    /**
     * Constructor.
     * @param engine mapper engine
     */
    public RunningServicesPage(final ServiceMapperEngine engine) {
        this.engine = engine;
    }

    @Override
    public void doGet(final IWebRequest request, final Container container, final IMessageResources res)
        throws IOException {

        // The presence of the artifact parameter alone selects the download branch. The container
        // is left untouched and the body is written straight to the response.
        if (request.getParameter("artifact") != null) {
            this.handleArtifact(request);
            return;
        }

        Collection<IPmeService> definedServices = this.engine.getDefinedServices();

        Section section = container.addSection("Running services.", new Paragraph("List of services."));
        Table t = section.getContainer().addTable();

        Table.TableHeader h = t.addTableHeader();
        h.addCell("Name");
        h.addCell("Service artifacts");

        for (IPmeService service: definedServices) {
            Table.TableRow r = t.addTableRow();
            r.addCell(service.getName());

            Container artifactsContainer = r.addCell().getContainer();
            // Tracks the first link so a "|" separator goes only between links, e.g. artifacts a,
            // b, c render as a|b|c.
            boolean first = true;
            for (String artName: service.getArtifactNames()) {
                if (!first) {
                    artifactsContainer.addText("|");
                }
                first = false;
                Link artLink = artifactsContainer.addLink();
                // "_blank" opens the artifact in a new browsing context, leaving the console page
                // in place.
                artLink.setTarget("_blank");
                StringBuilder linkTo = new StringBuilder();
                // Both values are form-URL-encoded in UTF-8, so names with spaces, ampersands or
                // other reserved characters arrive as single parameters, e.g. "my svc" becomes
                // "my+svc".
                linkTo.append("?service=").append(URLEncoder.encode(service.getName(), "UTF-8"));
                linkTo.append("&artifact=").append(URLEncoder.encode(artName, "UTF-8"));

                artLink.setLinkTo(linkTo.toString());
                artLink.setLabel(artName);
            }
        }
    }

    @Override
    public void doPost(final IWebRequest request, final String actionId, final Container container,
                       final IMessageResources res) throws IOException {
        // Posts re-render exactly as a GET, including the artifact branch when that parameter is
        // present.
        this.doGet(request, container, res);
    }

    /**
     * Handles request for displaying artifacts.
     * @param request web request
     * @throws IOException
     */
    private void handleArtifact(final IWebRequest request) throws IOException {
        // The checks run in a fixed order: artifact parameter, service parameter, service lookup,
        // artifact lookup. The first failure writes its message and returns, so only one error is
        // reported.
        String artifactName = request.getParameter("artifact");
        if (artifactName == null) {
            this.writeWrongRequest(request, "No artifact parameter set.");
            return;
        }

        String serviceName = request.getParameter("service");
        if (serviceName == null) {
            this.writeWrongRequest(request, "No service parameter set.");
            return;
        }

        IPmeService service = this.engine.getServiceByName(serviceName);
        if (service == null) {
            this.writeWrongRequest(request, "Service of '" + serviceName + "' name not found.");
            return;
        }

        InputStream artifactIs = service.getArtifact(artifactName);
        if (artifactIs == null) {
            this.writeWrongRequest(request, "Artifact '" + artifactName + "' not found in '" + serviceName + "'.");
            return;
        }

        // On success the artifact stream is copied unchanged to the response output, with no HTML
        // wrapping.
        FsUtil.copy(artifactIs, request.getOutputStream());
    }
    /**
     * Writes response - unknown request parameters.
     * @param request request
     * @param msg message to write out
     * @throws IOException
     */
    private void writeWrongRequest(final IWebRequest request, final String msg) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append("<body>");
        // The message may embed service or artifact names taken from the request, so it is escaped
        // before being placed in the page.
        sb.append(escapeHtml(msg));
        sb.append("</body>");
        sb.append("</html>");
        // The writer encodes the page as UTF-8 on top of the response's byte stream.
        FsUtil.copy(new StringReader(sb.toString()), new OutputStreamWriter(request.getOutputStream(), "UTF-8"));
    }

    /**
     * Escapes HTML special characters, so request values are shown as text.
     * @param text text to escape
     * @return escaped text
     */
    private static String escapeHtml(final String text) {
        // Capacity is the unescaped length; each escape adds characters, so the builder may grow,
        // e.g. "<a>" of 3 chars becomes "&lt;a&gt;" of 9.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only these five characters are replaced, and every other character passes through,
            // e.g. "a&b" becomes "a&amp;b".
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
}
