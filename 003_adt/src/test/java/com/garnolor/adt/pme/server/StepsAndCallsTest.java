package com.garnolor.adt.pme.server;

import static com.garnolor.adt.pme.server.MapperServer.service;
import static com.garnolor.adt.pme.server.MapperServer.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.adt.pme.server.MapperServer.Answer;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Complex services built of steps, simple XSLT services and outbound SOAP calls, served by the
 * mapper on the host server stand-in and calling a SOAP peer on localhost.
 */
class StepsAndCallsTest {

    private static final String STEPS = "com.garnolor.adt.pme.handlers.steps.";
    private static final String NS = "<prefixNamespaces><item prefix='s' namespace='urn:shop'/></prefixNamespaces>";
    /**
     * Two items with skus a and b. MERGE overwrites extra='0' with the peer's extra='1'.
     */
    private static final String ORDER = "<s:order xmlns:s='urn:shop' id='7' extra='0'><s:item sku='a'/><s:item sku='b'/></s:order>";

    @TempDir
    File dir;

    private SoapPeer peer;
    private MapperServer mapper;

    /**
     * more is pasted in as raw attribute text, so it must be well-formed attributes.
     */
    private String call(String path, String version, String more) {
        return "<call class='com.garnolor.adt.pme.calls.WebSoapCall' location='" + peer.url(path) + "' soapVersion='" + version + "' " + more + "/>";
    }

    private static String complex(String steps) {
        return "<implementation class='com.garnolor.adt.pme.handlers.ComplexService'><steps>" + steps + "</steps></implementation>";
    }

    private static String transform(String mark) {
        return "<item class='" + STEPS + "TransformStep'><transformation class='com.garnolor.adt.pme.handlers.transform.XsltTransform' template='"
                + mark + ".xsl'/></item>";
    }

    @BeforeEach
    void start() throws Exception {
        peer = new SoapPeer();
        // %s takes the call mode. Each service below fills in one mode.
        String callStep = "<item class='" + STEPS + "CallStep' name='price' mode='%s'>" + call("/price", "SOAP11", "soapAction='price'") + "</item>";
        // The call runs once per s:item with that item as payload, so the peer answers n='item'
        // and each answer becomes a child of its item.
        service(dir, "append", "append", complex("<item class='" + STEPS + "ForEachStep' iterationXPath='s:item'>" + NS + "<steps>"
                + String.format(callStep, "APPEND_CHILD") + "</steps></item>"));
        // Only the second item is sent and then replaced by the answer. The first item stays as it
        // was.
        service(dir, "replace", "replace", complex("<item class='" + STEPS + "WithStep' path='s:item[2]'>" + NS + "<steps>"
                + String.format(callStep, "REPLACE") + "</steps></item>"));
        // The call runs on the whole order. The answer's attributes and children merge into the
        // root, so n='order', sku='' and extra='1' appear there.
        service(dir, "merge", "merge", complex(String.format(callStep, "MERGE")));
        // Each stylesheet copies the root and appends an empty element named after its mark, so
        // the output lists the branches that ran, in order.
        for (String mark : new String[] {"yes", "no", "b", "other"}) {
            write(dir, "services/" + mark + ".xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                    + "<xsl:template match='/*'><xsl:copy><xsl:copy-of select='@*|node()'/><" + mark + "/></xsl:copy></xsl:template></xsl:stylesheet>");
        }
        // If runs first and then Choose. kind='a' gives yes, then other through true(). kind='b'
        // gives no, then b, the first true condition.
        service(dir, "branch", "branch", complex("<item class='" + STEPS + "IfStep' test=\"@kind='a'\"><whenTrue>" + transform("yes")
                + "</whenTrue><whenFalse>" + transform("no") + "</whenFalse></item>"
                + "<item class='" + STEPS + "ChooseStep'><conditions><item test=\"@kind='b'\"><steps>" + transform("b") + "</steps></item>"
                + "<item test='true()'><steps>" + transform("other") + "</steps></item></conditions></item>"));
        // The Check fails with its message, filling {@id} from the root. The With fails when no
        // item has sku='x'.
        service(dir, "guard", "guard", complex("<item class='" + STEPS + "CheckStep' source='root' test='count(s:item) &gt; 0' message='Order {@id} has no items.'>"
                + NS + "</item><item class='" + STEPS + "WithStep' path=\"s:item[@sku='x']\">" + NS + "</item>"));
        // terminate='yes' makes the mapper answer with a soap:Client fault carrying the message
        // text. An unauthenticated request gives user 'anonymous'.
        write(dir, "services/quote-in.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:s='urn:shop'"
                + " xmlns:pme='http://www.garnolor.com/pme' exclude-result-prefixes='pme'><xsl:param name='request'/><xsl:template match='/s:quote'>"
                + "<xsl:if test='not(@sku)'><xsl:message terminate='yes'>Quote needs a sku.</xsl:message></xsl:if>"
                + "<s:item sku='{@sku}' user='{pme:getUserName($request)}'/></xsl:template></xsl:stylesheet>");
        write(dir, "services/quote-out.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:r='urn:r'"
                + " xmlns:pme='http://www.garnolor.com/pme' exclude-result-prefixes='pme r'><xsl:param name='request'/><xsl:template match='/r:res'>"
                + "<quoteResult sku='{@sku}' n='{@n}' cid='{pme:getCorrelationId($request)}'/></xsl:template></xsl:stylesheet>");
        // Input XSLT, then the SOAP 1.2 call, then output XSLT on the peer's answer.
        service(dir, "quote", "quote", "<implementation class='com.garnolor.adt.pme.handlers.SimpleXsltService' inputXslt='quote-in.xsl'"
                + " outputXslt='quote-out.xsl'>" + call("/quote", "SOAP12", "soapAction='urn:price'") + "</implementation>");
        // The 500 ms timeout is shorter than the peer's 1.5 s wait for <slow/>.
        service(dir, "remote", "remote", complex("<item class='" + STEPS + "CallStep'>"
                + call("/secure", "SOAP11", "soapAction='urn:s' timeoutMs='500' username='u' password='p'") + "</item>"));
        // Port 1 on loopback is expected to refuse, which yields response code -1.
        service(dir, "refused", "refused", complex("<item class='" + STEPS + "CallStep'><call class='com.garnolor.adt.pme.calls.WebSoapCall'"
                + " location='http://127.0.0.1:1/' soapVersion='SOAP11'/></item>"));
        mapper = new MapperServer(dir, "<receivers><item class='com.garnolor.adt.pme.core.receivers.SoapWebReceiver' location='/soap'/></receivers>", "");
    }

    @AfterEach
    void stop() throws InterruptedException {
        // The mapper closes first, so no call reaches a stopped peer. The peer closes even if the
        // mapper's close throws.
        try {
            mapper.close();
        } finally {
            peer.close();
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("SoapDownloader")) { // the timer of each call ends with the component
                t.join(2000);
                assertFalse(t.isAlive());
            }
        }
    }

    private String answer(String service, String payload) throws Exception {
        Answer a = mapper.post11("/soap/" + service, null, payload, null);
        assertEquals(200, a.status, a.toString());
        // Strips the envelope and keeps only the Body content.
        return a.body.replaceAll(".*<soap:Body>|</soap:Body>.*", "");
    }

    @Test
    void forEachCallAppendsEachAnswerToItsItem() throws Exception {
        assertEquals("<s:order xmlns:s=\"urn:shop\" extra=\"0\" id=\"7\">"
                + "<s:item sku=\"a\"><r:res xmlns:r=\"urn:r\" extra=\"1\" n=\"item\" sku=\"a\"><r:child/></r:res></s:item>"
                + "<s:item sku=\"b\"><r:res xmlns:r=\"urn:r\" extra=\"1\" n=\"item\" sku=\"b\"><r:child/></r:res></s:item></s:order>",
                answer("append", ORDER));
        // One call per item.
        assertEquals(2, peer.calls);
        assertEquals("price", peer.soapAction);
    }

    @Test
    void callModesReplaceTheSelectedElementOrMergeIntoIt() throws Exception {
        assertEquals("<s:order xmlns:s=\"urn:shop\" extra=\"0\" id=\"7\"><s:item sku=\"a\"/>"
                + "<r:res xmlns:r=\"urn:r\" extra=\"1\" n=\"item\" sku=\"b\"><r:child/></r:res></s:order>", answer("replace", ORDER));
        assertEquals("<s:order xmlns:s=\"urn:shop\" xmlns:r=\"urn:r\" extra=\"1\" id=\"7\" n=\"order\" sku=\"\"><s:item sku=\"a\"/><s:item sku=\"b\"/>"
                + "<r:child/></s:order>", answer("merge", ORDER));
    }

    @Test
    void ifTakesItsBranchAndChooseItsFirstTrueCondition() throws Exception {
        assertEquals("<order kind=\"a\"><yes/><other/></order>", answer("branch", "<order kind='a'/>"));
        assertEquals("<order kind=\"b\"><no/><b/></order>", answer("branch", "<order kind='b'/>"));
    }

    @Test
    void checkAndWithFailWithTheirMessages() throws Exception {
        // The empty order fails the Check. ORDER passes the Check but fails the With.
        Answer empty = mapper.post11("/soap/guard", null, "<s:order xmlns:s='urn:shop' id='9'/>", null);
        Answer noMatch = mapper.post11("/soap/guard", null, ORDER, null);

        assertEquals(500, empty.status);
        assertTrue(empty.body.contains("<faultcode>soap:Server</faultcode>\n      <faultstring>Order 9 has no items.</faultstring>"), empty.body);
        assertTrue(noMatch.body.contains("<faultstring>No element found.</faultstring>"), noMatch.body);
    }

    @Test
    void xsltServiceTransformsCallsAndTransformsBackAndTurnsXslMessageIntoAClientFault() throws Exception {
        Answer quote = mapper.post11("/soap/quote", null, "<s:quote xmlns:s='urn:shop' sku='a1'/>", null);
        Answer noSku = mapper.post11("/soap/quote", null, "<s:quote xmlns:s='urn:shop'/>", null);

        assertEquals(200, quote.status, quote.toString());
        assertTrue(quote.body.contains("<soap:Body><quoteResult cid=\"" + quote.correlationId + "\" n=\"item\" sku=\"a1\"/></soap:Body>"), quote.body);
        assertTrue(peer.body.contains("<s:item xmlns:s=\"urn:shop\" sku=\"a1\" user=\"anonymous\"/>"), peer.body);
        // SOAP 1.2 carries the action as a Content-Type parameter.
        assertEquals("application/soap+xml; charset=UTF-8; action=urn:price", peer.contentType);
        assertEquals(quote.correlationId, peer.correlationId);
        assertEquals(500, noSku.status);
        assertTrue(noSku.body.contains("<faultcode>soap:Client</faultcode>\n      <faultstring>Quote needs a sku.</faultstring>"), noSku.body);
        // Only the first quote reaches the peer. The missing sku stops the second in the input
        // XSLT.
        assertEquals(1, peer.calls);
    }

    @Test
    void webSoapCallAuthenticatesAndReportsTimeoutPeerFaultAndRefusal() throws Exception {
        String ok = answer("remote", "<x sku='1'/>");
        // Read right after the authenticated call, before later calls overwrite the field.
        String user = peer.authorization;
        // Each of these three requests overwrites the peer's recorded fields. The fault request
        // passes auth, so soapAction is still urn:s afterwards.
        Answer timeout = mapper.post11("/soap/remote", null, "<slow/>", null);
        Answer fault = mapper.post11("/soap/remote", null, "<fail/>", null);
        Answer refused = mapper.post11("/soap/refused", null, "<x/>", null);

        assertEquals("<r:res xmlns:r=\"urn:r\" extra=\"1\" n=\"x\" sku=\"1\"><r:child/></r:res>", ok);
        assertEquals("Basic dTpw", user);
        assertEquals("urn:s", peer.soapAction);
        assertTrue(timeout.body.contains("<faultstring>Problem occurred when called service at '" + peer.url("/secure") + ":urn:s'. Call was time out."),
                timeout.body);
        assertTrue(fault.body.contains("<faultcode>soap:Server</faultcode>\n      <faultstring>Calling of service at '" + peer.url("/secure")
                + " with action urn:s' failed with following fault response 'peer broke'.</faultstring>"), fault.body);
        // The detail carries the peer's fault as escaped text.
        assertTrue(fault.body.contains("<e:detailMessage>&lt;soap:Fault"), fault.body);
        assertTrue(refused.body.contains("Response was unknown. Response code: -1.</faultstring>"), refused.body);
    }
}
