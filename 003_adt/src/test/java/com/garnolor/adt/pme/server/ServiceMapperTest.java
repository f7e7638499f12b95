package com.garnolor.adt.pme.server;

import static com.garnolor.adt.pme.server.MapperServer.SOAP11;
import static com.garnolor.adt.pme.server.MapperServer.SOAP12;
import static com.garnolor.adt.pme.server.MapperServer.envelope;
import static com.garnolor.adt.pme.server.MapperServer.service;
import static com.garnolor.adt.pme.server.MapperServer.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.adt.pme.server.MapperServer.Answer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service mapper component as the host server stand-in starts it: service loading, both
 * receivers in both SOAP versions, schema and role checks, faults, artifacts, debug log and the
 * console pages.
 */
class ServiceMapperTest {

    private static final String RECEIVERS = "<debugLogger class='com.garnolor.adt.pme.debug.FileLogger' dir='debug'/><receivers>"
            + "<item class='com.garnolor.adt.pme.core.receivers.SoapWebReceiver' location='/soap' soapVersion='SOAP11'/>"
            + "<item class='com.garnolor.adt.pme.core.receivers.SoapWebReceiver' location='/soap12' soapVersion='SOAP12'/>"
            + "<item class='com.garnolor.adt.pme.core.receivers.SoapWebReceiver' location='/checked' requestSchemaFile='order.xsd'/>"
            + "<item class='com.garnolor.adt.pme.core.receivers.GroupingSoapReceiver' location='/ws' soapVersion='SOAP11'><services>"
            + "<item name='echo' soapAction='urn:echo'/><item name='guarded' soapAction='urn:guarded'/></services></item>"
            + "<item class='com.garnolor.adt.pme.core.receivers.GroupingSoapReceiver' location='/ws12' soapVersion='SOAP12'>"
            + "<errorTransformer class='com.garnolor.adt.pme.handlers.transform.XsltTransform' template='error.xsl'/><services>"
            + "<item name='echo' soapAction='urn:echo'/><item name='faulty' soapAction='urn:faulty'/></services></item></receivers>";

    private static final String ECHO = "<implementation class='com.garnolor.adt.pme.handlers.ComplexService' wsdl='echo.wsdl' descriptionFile='echo.txt'/>";

    private static final String ORDER = "<s:order xmlns:s='urn:shop' id='7'><s:item sku='a1'/></s:order>";

    @TempDir
    File dir;

    private MapperServer mapper;

    @BeforeEach
    void start() throws Exception {
        service(dir, "echo", "echo", ECHO);
        service(dir, "echo-again", "echo", ECHO);
        write(dir, "services/echo.wsdl", "<definitions name='echo'/>");
        write(dir, "services/echo.txt", "Answers with its input.");
        write(dir, "services/guarded.serviceDefinition", "<service name='guarded' requiredRole='clerk'>"
                + "<implementation class='com.garnolor.adt.pme.handlers.ComplexService'/></service>");
        service(dir, "faulty", "faulty", "<implementation class='com.garnolor.adt.pme.handlers.ComplexService'><steps>"
                + "<item class='com.garnolor.adt.pme.handlers.steps.CheckStep' name='refuse' source='root' test='false()' message='Refused {local-name()} {@id}.'/>"
                + "</steps></implementation>");
        write(dir, "order.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:shop' elementFormDefault='qualified'>"
                + "<xs:element name='order'><xs:complexType><xs:sequence><xs:element name='item' maxOccurs='unbounded'><xs:complexType>"
                + "<xs:attribute name='sku' use='required'/></xs:complexType></xs:element></xs:sequence><xs:attribute name='id'/>"
                + "</xs:complexType></xs:element></xs:schema>");
        write(dir, "error.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/error'>"
                + "<xsl:choose><xsl:when test=\"serverError='true'\"><soap:Envelope xmlns:soap='" + SOAP12 + "'><soap:Body><soap:Fault>"
                + "<soap:Reason><soap:Text>#<xsl:value-of select='correlationId'/>: <xsl:value-of select='message'/></soap:Text></soap:Reason>"
                + "</soap:Fault></soap:Body></soap:Envelope></xsl:when><xsl:otherwise><handled><xsl:value-of select='message'/></handled>"
                + "</xsl:otherwise></xsl:choose></xsl:template></xsl:stylesheet>");
        mapper = new MapperServer(dir, RECEIVERS, "<users><item name='clerk' password='pw'><roles><item>clerk</item></roles></item>"
                + "<item name='other' password='pw'/></users>");
    }

    @AfterEach
    void stop() {
        mapper.close();
    }

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void loadsEveryDefinitionDropsTheDuplicateNameAndShowsBothConsolePages() throws Exception {
        String running = mapper.get("/console/serviceMapperRunningServices").body;
        String receivers = mapper.get("/console/serviceMapperReceivers").body;
        Answer wsdl = mapper.get("/console/serviceMapperRunningServices/?service=echo&artifact=wsdl"); // the page link, relative to the page

        assertTrue(mapper.log().contains("WARN  [ServiceMapperComponent] Service 'echo' does not have unique name. It is not registered."), mapper.log());
        assertEquals(1, count(running, "<td>echo</td>"), running);
        assertEquals(3, count(running, "<tr><td>"), running); // echo, guarded, faulty; echo.txt and the wsdl are no definitions
        assertTrue(running.contains("<b>Service mapper</b> | <a href=\"/console/serviceMapperRunningServices\">Running services</a>"), running);
        assertTrue(running.contains("<a href=\"?service=echo&amp;artifact=wsdl\" target=\"_blank\">wsdl</a>|<a href=\"?service=echo&amp;artifact=description\""), running);
        assertEquals("<definitions name='echo'/>", wsdl.body);
        assertTrue(receivers.contains("<p>GroupingSoapReceiver registered in 'all' listeners.</p>"), receivers);
        assertTrue(receivers.contains("<td>faulty</td><td>registered on '/soap12/faulty'</td>"), receivers);
        assertTrue(receivers.contains("<td>echo</td><td>registered on soap action 'urn:echo'</td>"), receivers);
        assertEquals(4, count(receivers, "registered on soap action"), receivers); // echo twice, guarded, faulty
    }

    @Test
    void soap11And12ByPathAndByActionAnswerWithTheirInputAndACorrelationId() throws Exception {
        List<Answer> answers = List.of(mapper.post11("/soap/echo", null, ORDER, null), mapper.post12("/soap12/echo/", null, ORDER),
                mapper.post11("/ws", "urn:echo", ORDER, null), mapper.post12("/ws12", "urn:echo", ORDER));

        Set<String> ids = new HashSet<String>();
        for (int i = 0; i < answers.size(); i++) {
            Answer a = answers.get(i);
            boolean v12 = i % 2 == 1;
            assertEquals(200, a.status, a.toString());
            assertEquals(v12 ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8", a.contentType);
            assertTrue(a.body.contains("<soap:Envelope xmlns:soap=\"" + (v12 ? SOAP12 : SOAP11) + "\"><soap:Body>"
                    + "<s:order xmlns:s=\"urn:shop\" id=\"7\"><s:item sku=\"a1\"/></s:order></soap:Body>"), a.body);
            assertTrue(a.correlationId.matches("\\d+") && ids.add(a.correlationId), a.toString());
        }
    }

    @Test
    void requestSchemaAndRequiredRoleAreChecked() throws Exception {
        Answer invalid = mapper.post11("/checked/echo", null, "<s:order xmlns:s='urn:shop'><s:item/></s:order>", null);
        Answer valid = mapper.post11("/checked/echo", null, ORDER, null);
        Answer anonymous = mapper.post11("/soap/guarded", null, ORDER, null);
        Answer withoutRole = mapper.post11("/soap/guarded", null, ORDER, "other:pw");
        Answer clerk = mapper.post11("/ws", "urn:guarded", ORDER, "clerk:pw");

        assertEquals(500, invalid.status);
        assertTrue(invalid.body.contains("<faultcode>soap:Client</faultcode>"), invalid.body);
        assertTrue(invalid.body.contains("<faultstring>The request body content is not valid according to the configured schema.</faultstring>"), invalid.body);
        assertTrue(invalid.body.contains("'sku'"), invalid.body);
        assertEquals(200, valid.status, valid.body);
        assertEquals(401, anonymous.status);
        assertEquals(403, withoutRole.status);
        assertEquals(200, clerk.status, clerk.body);
        assertTrue(clerk.body.contains("<s:order"), clerk.body);
    }

    @Test
    void faultsOfBothVersionsAndOfTheErrorStylesheet() throws Exception {
        Answer server11 = mapper.post11("/soap/faulty", null, ORDER, null);
        Answer client12 = mapper.post12("/soap12/echo", null, "<a/><b/>");
        Answer unreadable = mapper.request("POST", "/soap/echo", "text/xml", null, "<soap:Envelope", null);
        Answer mismatch11 = mapper.request("POST", "/soap/echo", "text/xml", null, envelope(SOAP12, ORDER), null);
        Answer mismatch12 = mapper.request("POST", "/soap12/echo", "application/soap+xml", null, envelope(SOAP11, ORDER), null);
        Answer styledServer = mapper.post12("/ws12", "urn:faulty", ORDER);
        Answer styledClient = mapper.post12("/ws12", "urn:nothing", ORDER);

        assertEquals(500, server11.status);
        assertTrue(server11.body.contains("<faultcode>soap:Server</faultcode>\n      <faultstring>Refused order 7.</faultstring>"), server11.body);
        assertEquals(500, client12.status);
        assertTrue(client12.body.contains("<soap:Value>soap:Sender</soap:Value>\n        <soap:Subcode>\n          <soap:Value>soap:Client</soap:Value>"), client12.body);
        assertTrue(client12.body.contains(">SOAP Body element must have exactly one child element.</soap:Text>"), client12.body);
        assertEquals(500, unreadable.status);
        assertTrue(unreadable.body.contains("<faultcode>soap:Client</faultcode>") && unreadable.body.contains("SAXParseException"), unreadable.body);
        assertTrue(mismatch11.body.contains("<faultcode>soap:VersionMismatch</faultcode>\n      <faultstring>Version mismatch</faultstring>"), mismatch11.body);
        assertTrue(mismatch12.body.contains("<soap:Value>soap:VersionMismatch</soap:Value>"), mismatch12.body);
        assertTrue(mismatch12.body.contains(">Version mismatch</soap:Text>"), mismatch12.body);
        assertEquals(500, styledServer.status);
        assertTrue(styledServer.body.contains("<soap:Text>#" + styledServer.correlationId + ": Refused order 7.</soap:Text>"), styledServer.body);
        assertEquals(200, styledClient.status);
        assertTrue(styledClient.body.contains("<handled>No service.</handled>"), styledClient.body);
    }

    @Test
    void artifactsAreListedAndDownloadedOnBothReceivers() throws Exception {
        String services = mapper.get("/soap").body;
        String artifacts = mapper.get("/soap/echo").body;
        Answer wsdl = mapper.get("/soap/echo?wsdl");
        Answer missing = mapper.get("/soap/echo?nope");
        Answer unknown = mapper.get("/soap/nothing");
        String grouped = mapper.get("/ws").body;
        Answer description = mapper.get("/ws?service=echo&artifactName=description");
        Answer unknownGrouped = mapper.get("/ws?service=faulty&artifactName=wsdl");

        assertTrue(services.contains("<a href=\"/soap/echo\">echo</a>") && services.contains("<a href=\"/soap/faulty\">faulty</a>"), services);
        assertTrue(artifacts.contains("<a href=\"/soap/echo?wsdl\">wsdl</a>") && artifacts.contains("<a href=\"/soap/echo?description\">description</a>"), artifacts);
        assertEquals("<definitions name='echo'/>", wsdl.body);
        assertEquals("<html><body>No artifact 'nope' for service 'echo'.</body></html>", missing.body);
        assertTrue(unknown.body.contains("No such service."), unknown.body);
        assertTrue(grouped.contains("<td>echo</td><td>urn:echo</td><td><a target=\"_blank\" href=\"?service=echo&artifactName=wsdl\">wsdl</a>,"), grouped);
        assertEquals("Answers with its input.", description.body);
        assertTrue(unknownGrouped.body.contains("No such service."), unknownGrouped.body); // faulty is not grouped at /ws
    }

    @Test
    void debugLogHoldsRequestStepsAndResponseOfEachCorrelationId() throws Exception {
        Answer a = mapper.request("POST", "/soap/faulty", "text/xml", null, envelope(SOAP11, ORDER), null);
        Answer b = mapper.post11("/soap/echo", null, ORDER, null);

        String logA = new String(Files.readAllBytes(new File(dir, "debug/" + a.correlationId + ".log").toPath()), StandardCharsets.UTF_8);
        String logB = new String(Files.readAllBytes(new File(dir, "debug/" + b.correlationId + ".log").toPath()), StandardCharsets.UTF_8);
        assertTrue(logA.startsWith("\n----------------------------------------SoapWebReceiver:'/soap'----------------------------------------\n"
                + envelope(SOAP11, ORDER)), logA);
        assertTrue(logA.contains("refuse: CheckStep input----------------------------------------\n<s:order"), logA);
        assertTrue(logA.contains("Service executor: Got message exception----------------------------------------\n"
                + "com.garnolor.adt.internal.pme.engine.PmeMessageException: Refused order 7."), logA);
        assertTrue(logA.trim().endsWith("</soap:Envelope>"), logA); // the fault as sent
        assertTrue(logB.contains("Complex Service: 'no name' output"), logB);
        assertFalse(logB.contains("CheckStep"), logB);
    }
}
