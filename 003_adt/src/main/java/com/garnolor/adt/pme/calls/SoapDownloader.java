/*
 * Sends an XML element as the only child of a SOAP Body in an HTTP POST and wraps the reply in a
 * SoapResponse. call builds a new Apache HttpClient for each request and serializes the envelope
 * in the configured encoding. It decodes the reply by the content-type charset, or by that
 * encoding, and passes the text to SoapResponse, which parses the envelope and picks out the data
 * element and any fault. When timeoutMs is positive, a shared daemon Timer runs an AbortTask per
 * call that aborts the request and marks it timed out. Calls in flight are listed under the
 * instance lock so dispose can abort them all and stop the timer.
 */
package com.garnolor.adt.pme.calls;

import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.dqc.model.services.SoapVersion;
import com.garnolor.dqc.online.soap.xml.SoapBody;
import com.garnolor.dqc.online.soap.xml.SoapMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.w3c.dom.Element;

/**
 *         Soap call
 */
class SoapDownloader {

    private String url;
    private final String soapAction;

    /**
     * A daemon timer, so a pending abort does not keep the JVM alive; once dispose cancels it,
     * scheduling a positive-timeout call on it throws IllegalStateException.
     */
    private final Timer timer = new Timer("SoapDownloader", true);
    /**
     * addTask, removeTask and dispose all touch this list only while holding the instance lock, so
     * dispose sees a consistent set of calls in flight.
     */
    private final Collection<AbortTask> tasks = new ArrayList<AbortTask>();
    /**
     * A value of zero or less disables the abort timer; call also passes it as both connection and
     * socket timeout, where HttpClient reads 0 as no limit.
     */
    private final long timeoutMs;
    private final SoapVersion soapVersion;
    private final String encoding;
    private final String username;
    private final String password;
    /**
     * Set once from soapVersion; SoapResponse reads it to find the Envelope, Body and Fault
     * elements.
     */
    private final String soapNs;

    public SoapDownloader(String url, String soapAction, long timeoutMs,
                          SoapVersion soapVersion, String encoding, String username, String password) throws MalformedURLException {

        this.soapAction = soapAction;
        this.timeoutMs = timeoutMs;
        this.soapVersion = soapVersion;
        // Fails early on a charset the JVM does not support, because the same name later encodes
        // the envelope, decodes replies and writes response files.
        AssertUtil.assertTrue(Charset.isSupported(encoding), "Internal error.");
        this.encoding = encoding;
        this.username = username;
        this.password = password;
        this.url = url;
        // getNs reads soapVersion, so this must run after that field is assigned.
        soapNs = getNs();
    }

    /**
     * Transport failures never reach the caller as IOException: a failed execute or read, or a
     * reply without an entity, comes back as a SoapResponse with code -1 and the exception or a
     * message, plus the task's timeout flag.
     */
    public SoapResponse call(Element dataEl, IPmeExecutionContext execCtx) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        DefaultHttpClient client = new DefaultHttpClient(params);
        // AuthScope with a null host and port -1 matches any host, port and realm, so the
        // credentials are offered to whichever server answers.
        if (username != null) {
            client.getCredentialsProvider()
                    .setCredentials(new AuthScope(null, -1), new UsernamePasswordCredentials(username, password));
        }
        HttpPost request = new HttpPost(url);
        // SOAP 1.1 puts the action in its own header with text/xml; any other version uses
        // application/soap+xml with the action as a parameter, e.g. "application/soap+xml;
        // charset=UTF-8; action=Get".
        if (SoapVersion.SOAP11.equals(soapVersion)) {
            request.addHeader("soapAction", soapAction);
            request.addHeader("Content-Type", "text/xml; charset=" + encoding);
        } else {
            StringBuilder contentType = new StringBuilder();
            contentType.append("application/soap+xml");
            contentType.append("; charset=").append(encoding);
            if (soapAction != null) {
                contentType.append("; action=").append(soapAction);
            }
            request.addHeader("Content-Type", contentType.toString());
        }
        request.addHeader("correlationId", Long.toString(execCtx.getCorrelationId()));
        client.getParams().setIntParameter("http.connection.timeout", (int) timeoutMs);
        client.getParams().setIntParameter("http.socket.timeout", (int) timeoutMs);
        // Created before addTask so that one task is scheduled, tracked and later asked whether it
        // fired.
        AbortTask abortTask = new AbortTask(request, client);
        String responseString = null;
        try {
            // The timer starts before sendInput, so serializing the envelope also counts against
            // the timeout.
            addTask(abortTask);

            sendInput(request, dataEl);

            HttpResponse response = client.execute(request);

            HttpEntity entity = response.getEntity();
            if (entity != null) {

                InputStream resIs = entity.getContent();
                Header contentType = entity.getContentType();
                String responseEncoding = null;
                if (contentType != null) {
                    HeaderElement[] elements = contentType.getElements();
                    // A charset is taken from a text/xml or application/soap+xml content type;
                    // otherwise the reply falls back to the request encoding.
                    responseEncoding = getEncoding(elements);
                }
                // Example: "text/xml; charset=ISO-8859-1" decodes as ISO-8859-1, while
                // "text/plain; charset=ISO-8859-1" or no header decodes with encoding.
                if (responseEncoding == null) {
                    responseEncoding = encoding;
                }
                StringWriter responseWr = new StringWriter();
                // The whole body is read before the status is looked at; non-2xx codes are not
                // rejected here but reported through SoapResponse.isUnknown.
                FsUtil.copy(new InputStreamReader(resIs, responseEncoding), responseWr);
                responseString = responseWr.toString();

                int responseCode = response.getStatusLine().getStatusCode();
                // The task is also removed in the finally block, so it is cancelled on every path.
                removeTask(abortTask);

                return new SoapResponse(responseString, responseCode, abortTask.isTimeout());

            } else {
                // With no entity responseString is still null, so SoapResponse stores the message
                // as processError and records no fault.
                return new SoapResponse(responseString, -1, abortTask.isTimeout(), "No response.");
            }
        } catch (IOException e) {
            return new SoapResponse(responseString, -1, abortTask.isTimeout(), e);
        } finally {
            // Cancelling a task twice or removing one already gone has no further effect; shutting
            // down the connection manager releases this call's client, which a fired AbortTask may
            // already have done.
            removeTask(abortTask);
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * The task is scheduled only for a positive timeout but always tracked, so dispose can abort
     * it either way.
     */
    private void addTask(AbortTask task) {
        if (timeoutMs > 0) {
            timer.schedule(task, timeoutMs);
        }
        synchronized (this) {
            tasks.add(task);
        }
    }

    /**
     * TimerTask keeps Object equality, so remove drops exactly this task instance.
     */
    private void removeTask(AbortTask task) {
        if (timeoutMs > 0) {
            task.cancel();
        }
        synchronized (this) {
            tasks.remove(task);
        }
    }

    /**
     * Returns the charset of the first text/xml or application/soap+xml element that carries one;
     * other media types are skipped and the result is null if none match.
     */
    private String getEncoding(HeaderElement[] elements) {
        for (HeaderElement el : elements) {
            if ("text/xml".equals(el.getName()) || "application/soap+xml".equals(el.getName())) {
                NameValuePair charset = el.getParameterByName("charset");
                if (charset != null) {
                    return charset.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Fires on the timer thread when the timeout expires, or is invoked directly by dispose.
     */
    private static class AbortTask extends TimerTask {

        private final HttpPost request;
        private boolean timeout = false;
        private final DefaultHttpClient client;

        public boolean isTimeout() {
            return timeout;
        }

        public AbortTask(HttpPost conn, DefaultHttpClient client) {
            request = conn;
            this.client = client;
        }

        /**
         * timeout is set before aborting, so the SoapResponse built after execute fails reports a
         * timeout; calls aborted by dispose are reported the same way.
         */
        public void abort() {
            timeout = true;
            request.abort();
            client.getConnectionManager().shutdown();
        }

        @Override
        public void run() {
            abort();
        }
    }

    /**
     * Builds an Envelope of the configured version around msgEl and buffers it as bytes in
     * encoding, the same charset named in the Content-Type set by call.
     */
    private void sendInput(HttpPost request, Element msgEl) throws IOException {
        SoapMessage sm = new SoapMessage(getNs());
        SoapBody sb = new SoapBody(getNs());
        sb.setData(new Element[]{msgEl});
        sm.setSoapBody(sb);
        Element envEl = sm.toXmlElement(XmlDomUtil.createNewDocument());
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        XmlDomUtil.writeXml(envEl, os, encoding);
        byte[] envElBytes = os.toByteArray();
        ByteArrayEntity isEnt = new ByteArrayEntity(envElBytes);
        request.setEntity(isEnt);
    }

    private String getNs() {
        if (SoapVersion.SOAP11.equals(soapVersion)) {
            return "http://schemas.xmlsoap.org/soap/envelope/";
        } else {
            return "http://www.w3.org/2003/05/soap-envelope";
        }
    }

    /**
     * A non-static inner class, so it reads soapNs and encoding from the SoapDownloader that
     * created it.
     */
    class SoapResponse {

        private Element dataEl;
        private final int responseCode;
        private final boolean timeout;
        private final String response;
        private final Element faultEl;
        private final String processError;
        private final Throwable exception;

        /**
         * Writes the raw response text, or an empty file when there was none; the stream is closed
         * even if copying fails.
         */
        public void writeResponse(File f) throws IOException {
            OutputStream os = new FileOutputStream(f);
            try {
                // The response text is encoded with the request encoding, so the file may use a
                // different charset than the reply had.
                InputStream is = new ByteArrayInputStream(response == null ? new byte[0] : response.getBytes(encoding));
                FsUtil.copy(is, os);
            } finally {
                os.close();
            }
        }

        public int getResponseCode() {
            return responseCode;
        }

        public boolean isTimeout() {
            return timeout;
        }

        public SoapResponse(String response, int responseCode, boolean timeout) {
            this(response, responseCode, timeout, null, null);
        }

        public SoapResponse(String response, int responseCode, boolean timeout, Throwable e) {
            this(response, responseCode, timeout, e, ExceptionUtil.getExceptionMessage(e));
        }

        public SoapResponse(String response, int responseCode, boolean timeout, String message) {
            this(response, responseCode, timeout, null, message);
        }

        /**
         * With text present, unparsable XML keeps the parser message, a missing Envelope or Body
         * gives "No body element.", and a Body without exactly one child gives the one-element
         * error. A Body holding just a Fault sets both dataEl and faultEl to that Fault, with
         * processError null.
         */
        public SoapResponse(String response, int responseCode, boolean timeout, Throwable exception, String errorMsg) {
            this.response = response;
            this.responseCode = responseCode;
            this.timeout = timeout;
            this.exception = exception;
            if (response != null) {
                Element responseEl = null;
                try {
                    responseEl = XmlDomUtil.createRootElementFromString(response);
                } catch (Exception e) {
                    // faultEl is final, so it must be assigned before this early return; dataEl
                    // stays null.
                    processError = e.getLocalizedMessage();
                    faultEl = null;
                    return;
                }
                Element bodyEl = extractBodyEl(responseEl, soapNs);
                if (bodyEl == null) {
                    processError = "No body element.";
                } else {
                    Element[] dataEls = XmlDomUtil.getChildElements(bodyEl);
                    if (dataEls.length != 1) {
                        processError = "Body element must have just one data element.";
                    } else {
                        dataEl = dataEls[0];
                        processError = null;
                    }
                }
                // Runs whether or not processError was set, so a fault is found even when the Body
                // also has other children.
                faultEl = extractFaultEl(bodyEl);
            } else {
                // Without text the passed message becomes processError: the exception message, "No
                // response.", or null through the three-argument constructor.
                this.processError = errorMsg;
                faultEl = null;
            }
        }

        private Element extractBodyEl(Element responseEl, String soapNs) {
            if (responseEl == null) {
                return null;
            }
            // The root must be an Envelope in this downloader's own namespace, so a SOAP 1.2
            // envelope answering a SOAP 1.1 request is reported as "No body element.".
            if ("Envelope".equals(responseEl.getLocalName()) && soapNs.equals(responseEl.getNamespaceURI())) {
                Element[] bodyEls = XmlDomUtil.getChildElementsByTagNameNS(responseEl, soapNs, "Body");
                // Zero Body children and several Body children both yield null.
                if ((bodyEls == null) || (bodyEls.length != 1)) {
                    return null;
                }
                return bodyEls[0];
            } else {
                return null;
            }
        }

        private Element extractFaultEl(Element bodyEl) {
            if (bodyEl == null) {
                return null;
            }
            // Only direct Fault children of Body in the envelope namespace count, and more than
            // one is treated as no fault.
            Element[] faultEls = XmlDomUtil.getChildElementsByTagNameNS(bodyEl, soapNs, "Fault");
            if (faultEls == null || faultEls.length == 0) {
                return null;
            }
            if (faultEls.length != 1) {
                return null;
            }
            return faultEls[0];
        }

        private boolean isResponseCodeOk() {
            // Both bounds are inclusive; the -1 code used for failures counts as unknown.
            return 200 <= responseCode && responseCode <= 299;
        }

        public boolean isUnknown() {
            return !isResponseCodeOk();
        }

        public boolean isFault() {
            return faultEl != null;
        }

        public Element getDataEl() {
            return dataEl;
        }

        public Throwable getException() {
            return exception;
        }

        public Element getFault() {
            return faultEl;
        }

        public String getProcessError() {
            return processError;
        }

    }

    /**
     * Aborts every call still in flight, and each of them then reports a timeout.
     */
    public void dispose() {
        synchronized (this) {
            for (AbortTask task : tasks) {
                task.abort();
            }
            // The timer thread ends with the configuration.
            timer.cancel();
        }

    }
}
