package com.garnolor.adt.task.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.testutil.WorkflowRuns;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.server.SMTPServer;

/** EwfSendMailTask in workflow runs against an in-process SMTP server on 127.0.0.1. */
class SendMailTaskTest {

    @TempDir
    File dir;

    private SMTPServer server;
    /** Users that logged in. */
    private final List<String> logins = new ArrayList<String>();
    /** Mails received: envelope recipients and the parsed message. */
    private final List<List<String>> recipients = new ArrayList<List<String>>();
    /**
     * Filled together with recipients under the lock on mails, so both lists share one index per
     * mail.
     */
    private final List<MimeMessage> mails = new ArrayList<MimeMessage>();

    private void startServer(boolean requireAuth) throws Exception {
        // Port 0 lets the system choose; requireAuth is set per test so one test can send without
        // a login.
        server = SMTPServer.port(0).bindAddress(InetAddress.getByName("127.0.0.1")).requireAuth(requireAuth)
                .authenticationHandlerFactory(new EasyAuthenticationHandlerFactory((user, password, ctx) -> {
                    // Throwing refuses the login; only users that got in are recorded.
                    if (!"mailer".equals(user) || !"pw".equals(password)) {
                        throw new LoginFailedException();
                    }
                    logins.add(user);
                }))
                .messageHandlerFactory(ctx -> new MessageHandler() {
                    // One handler per message, so each mail gets its own recipient list.
                    private final List<String> to = new ArrayList<String>();

                    public void from(String from) {
                    }

                    public void recipient(String recipient) {
                        to.add(recipient);
                    }

                    public String data(InputStream data) throws IOException {
                        try {
                            // The whole message is buffered and parsed with an empty Session;
                            // getContent makes parse errors surface here, wrapped as IOException.
                            MimeMessage m = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(data.readAllBytes()));
                            m.getContent();
                            synchronized (mails) {
                                recipients.add(to);
                                mails.add(m);
                            }
                        } catch (MessagingException e) {
                            throw new IOException(e);
                        }
                        return null;
                    }

                    public void done() {
                    }
                }).build();
        server.start();
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    private EwfExecutionStatus send(String credentials, String mailType, String body, String attachments) throws Exception {
        // getPortAllocated gives the port the system picked once the server has started.
        return NetRuns.run(dir, "<smtpResources><item name='mail' host='127.0.0.1' port='" + server.getPortAllocated() + "' "
                + credentials + "/></smtpResources>",
                "<executable class='com.garnolor.adt.task.exec.EwfSendMailTask' smtpServer='mail' from='flow@example.test' "
                        + "charset='ISO-8859-2' mailType='" + mailType + "'>"
                        + "<emailSubject>P\u0159\u00edloha ${1 + 1}</emailSubject><body>" + body + "</body>"
                        + "<to><item><recipient>ann@example.test&#10;bob@example.test</recipient></item>"
                        + "<item recipient='cid@example.test'/></to>"
                        + "<attachFiles>" + attachments + "</attachFiles></executable>");
    }

    @Test
    void sendsHtmlMailWithAttachmentAfterLogin() throws Exception {
        startServer(true);
        WorkflowRuns.write(dir, "data/report.csv", "a;b 1;2");
        assertEquals(EwfExecutionStatus.FINISHED_OK, send("user='mailer' password='pw'", "HTML",
                "&lt;p&gt;\u017dlu\u0165ou\u010dk\u00fd&lt;/p&gt;", "<item attachFile='data/report.csv'/>"), NetRuns.log(dir));
        assertEquals(Arrays.asList("mailer"), logins);
        MimeMessage m = mails.get(0);
        assertEquals(Arrays.asList("ann@example.test", "bob@example.test", "cid@example.test"), recipients.get(0));
        assertEquals("P\u0159\u00edloha 2", m.getSubject());
        Multipart parts = (Multipart) m.getContent();
        assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
        assertTrue(parts.getBodyPart(0).getContentType().contains("ISO-8859-2"));
        assertEquals("<p>\u017dlu\u0165ou\u010dk\u00fd</p>", parts.getBodyPart(0).getContent());
        Part attachment = parts.getBodyPart(1);
        assertEquals("report.csv", attachment.getFileName());
        // The attachment is ASCII, so reading it as UTF-8 gives back the written text.
        assertEquals("a;b 1;2", new String(attachment.getInputStream().readAllBytes(), "UTF-8"));
    }

    @Test
    void sendsPlainMailWithoutLoginWhenResourceHasNoUser() throws Exception {
        startServer(false);
        assertEquals(EwfExecutionStatus.FINISHED_OK, send("", "PLAIN", "hello", ""));
        assertTrue(logins.isEmpty());
        assertEquals("hello", ((Multipart) mails.get(0).getContent()).getBodyPart(0).getContent());
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        startServer(true);
        assertEquals(EwfExecutionStatus.FINISHED_FAILURE, send("user='mailer' password='bad'", "PLAIN", "x", ""));
        assertTrue(mails.isEmpty());
        // The failure reaches the task log under the exception's class name.
        assertTrue(NetRuns.log(dir).contains("AuthenticationFailedException"), NetRuns.log(dir));
    }

    @Test
    void missingAttachmentFailsBeforeSending() throws Exception {
        startServer(false);
        assertEquals(EwfExecutionStatus.FINISHED_FAILURE, send("", "PLAIN", "x", "<item attachFile='none.txt'/>"));
        // The missing attachment is found before anything is sent.
        assertTrue(mails.isEmpty());
        assertTrue(NetRuns.log(dir).contains("Attachment file does not exists"));
    }
}
