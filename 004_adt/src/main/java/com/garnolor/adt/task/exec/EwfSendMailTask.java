/*
 * Sends one e-mail per run through an SMTP resource that the workflow names, not a host typed into
 * the task. The outer class is a configuration bean filled through its setters, and createInstance
 * turns it into an EwfSendMailTaskInstance for one execution. The instance evaluates subject, body
 * and server name when it is created, and recipient and attachment expressions while the message
 * is built. run calls init to look up host, port and credentials, then sendMessage builds a
 * multipart MIME message (body part first, then attachments) and hands it to Transport. Failures
 * inside init or sendMessage are logged and returned as a TaskResult carrying the exception.
 */
package com.garnolor.adt.task.exec;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.adt.tools.CombinedLogger;
import com.garnolor.adt.tools.EwfLogTools;
import com.garnolor.adt.tools.TimeCounter;
import com.garnolor.dqc.commons.annotations.DisplayExpression;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.annotations.Server;
import com.garnolor.dqc.commons.annotations.ValueList;
import com.garnolor.dqc.commons.smtp.ISmtpResource;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.environment.contribution.ISmtpSupport;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Task enabling to send mails using SMTP service to a list of recipients.
 */
@WorkflowTask(largeIcon = "icons/SendMail.large.png", category = @WorkflowTaskCategory("wf.category.common"))
@DisplayName("wf.label.EwfSendMailTask")
public class EwfSendMailTask implements IEwfTaskExecutableConfig {

    /**
     * Type of the mail - plain or HTML.
     */
    public enum MailType {
        /**
         * addMessage puts the constant name straight into the content type, giving "text/PLAIN" or
         * "text/HTML".
         */
        PLAIN,
        HTML
    }

    /**
     * Represents one recipient of the email.
     */
    @DisplayExpression("${recipient}")
    public static final class EwfSendMailTaskRecipient {

        /**
         * Email of the recipient
         */
        private String recipient;

        /**
         * After evaluation the value may hold several addresses, one per line, and
         * addAllRecipients splits it on "\n".
         */
        @Required
        @WorkflowExpression(semiExpression = true)
        public String getRecipient() {
            return recipient;
        }

        public void setRecipient(String recipient) {
            this.recipient = recipient;
        }

    }

    /**
     * Represents one attachment in the email.
     */
    @DisplayExpression("${attachFile}")
    public static final class EwfSendMailTaskAttach {

        /**
         * Attachment file
         */
        private String attachFile;

        /**
         * After evaluation the value may list several paths, one per line; getAttachPaths splits
         * them, and each path is resolved as a config file.
         */
        @Required
        @WorkflowExpression(semiExpression = true)
        public String getAttachFile() {
            return attachFile;
        }

        public void setAttachFile(String attachFile) {
            this.attachFile = attachFile;
        }

    }

    /**
     * Represents the instance of the task that is executed.
     */
    private final static class EwfSendMailTaskInstance implements IEwfTaskExecutable {

        /**
         * Used by init when the SMTP resource reports port -1.
         */
        private static final int DEFAULT_PORT = 25;

        private IEwfTaskExecutionContext taskContext;

        private CombinedLogger logger;

        /**
         * Name of the SMTP resource to look up, not a host name; init turns it into host, port,
         * user and password.
         */
        private String smtpServer;

        private String emailSubject;

        private String body;

        private String sender;

        /**
         * Kept as unevaluated expressions and evaluated only in getAttachPaths, during
         * sendMessage.
         */
        private EwfSendMailTaskAttach[] attachFiles;

        /**
         * host, port, user and password stay unset until init runs, and getSession reads them, so
         * init must come before sendMessage.
         */
        private String host;

        private int port;

        private String user;

        private String password;

        private String charset;

        /**
         * Kept as unevaluated expressions and evaluated in addAllRecipients.
         */
        private EwfSendMailTaskRecipient[] recipients;

        private MailType mailType;

        /**
         * @param config
         *            configuration of this task, it contains information like names of recipients or the body of the email
         * @param taskExecutionContext
         *            execution context for the instance to be created
         */
        private EwfSendMailTaskInstance(EwfSendMailTask config, IEwfTaskExecutionContext taskExecutionContext) {
            this.taskContext = taskExecutionContext;

            // Server name, subject and body are evaluated once, here at instance creation, unlike
            // recipients and attachments.
            this.smtpServer = taskContext.evaluateEwfSemiExpressionToString(config.getSmtpServer(), false);
            this.emailSubject = taskContext.evaluateEwfSemiExpressionToString(config.getEmailSubject(), false);
            this.body = taskContext.evaluateEwfSemiExpressionToString(config.body, false);
            this.attachFiles = config.getAttachFiles();
            this.recipients = config.getTo();
            this.sender = config.getFrom();
            // When no charset is configured, "utf-8" is used for the subject, body and personal
            // names.
            this.charset = StringUtil.nvl(config.getCharset(), "utf-8");
            this.mailType = config.getMailType();
        }

        @Override
        public TaskResult run() throws Exception {
            // The logger is created outside the try block so that the finally clause can always
            // close it; an exception while creating it leaves run as a thrown exception rather
            // than a TaskResult.
            logger = EwfLogTools.createCombinedLoggers(taskContext);
            logger.info(getStartMessage());

            TimeCounter tc = new TimeCounter();
            try {
                // Order matters: init fills the connection fields that sendMessage reads through
                // getSession.
                init();
                sendMessage();

                logger.info("Finished OK! (" + EwfLogTools.makeTimeSpentMsg(tc) + ")");
            } catch (Exception e) {
                logger.fatal("Unable to sent e-mail. Check your connection and e-mail recipients.", e);
                // The failure goes back to the workflow as a result and is not rethrown.
                return new TaskResult(e);
            } finally {
                logger.close();
            }
            return TaskResult.OK_RESULT;
        }

        private void init() throws Exception {
            // Each of the three lookups fails with an EwfRuntimeException naming the missing
            // piece, and run catches it and returns it as the task result.
            IContributedSupportRegistry registry = taskContext.getService(IContributedSupportRegistry.class);
            if (registry == null) {
                throw new EwfRuntimeException("Contributed support registry is not available.");
            }

            ISmtpSupport support = registry.getSupport(ISmtpSupport.class);
            if (support == null) {
                throw new EwfRuntimeException("SMTP resource support is not available.");
            }

            ISmtpResource resource = support.getSmtpResourceByName(smtpServer);
            if (resource == null) {
                throw new EwfRuntimeException("SMTP resource \"" + smtpServer + "\" is not available");
            }

            host = resource.getHost();
            port = resource.getPort();
            user = resource.getUser();
            password = resource.getPassword();

            // -1 means the resource has no port set, so the standard SMTP port 25 is used.
            if (port == -1) {
                port = DEFAULT_PORT;
            }
        }

        /**
         * The From header is set before recipients, and the subject is encoded with the chosen
         * charset.
         */
        private void sendMessage() throws Exception {
            Session session = getSession();
            MimeMessage message = new MimeMessage(session);
            addSender(message);
            message.setSubject(emailSubject, charset);
            addAllRecipients(message);

            // Body part goes first, so mail clients show it as the message text and the files
            // after it as attachments.
            Multipart contentPart = new MimeMultipart();
            addMessage(contentPart);
            addAttachments(contentPart);

            message.setContent(contentPart);

            // The static send uses the session stored in the message, so the host, port and
            // authenticator from getSession apply.
            Transport.send(message);
        }

        private void addAttachments(Multipart contentPart) throws Exception {
            List<String> attachPaths = getAttachPaths();
            for (String attachFile : attachPaths) {
                contentPart.addBodyPart(getAttachPart(attachFile));
            }
        }

        private void addMessage(Multipart contentPart) throws Exception {
            BodyPart messageBodyPart = new MimeBodyPart();
            // For example, HTML with charset "utf-8" yields the content type text/HTML;
            // charset="utf-8".
            messageBodyPart.setContent(this.body, "text/" + mailType + "; charset=\"" + charset + "\"");
            contentPart.addBodyPart(messageBodyPart);
        }

        private void addAllRecipients(MimeMessage message) throws Exception {
            for (EwfSendMailTaskRecipient recipient : recipients) {
                String rcpLine = taskContext.evaluateEwfSemiExpressionToString(recipient.getRecipient(), false);
                String[] rcpLineArray = rcpLine.split("\n");
                for (String rcp : rcpLineArray) {
                    // Strict parsing: a malformed address throws, and run reports the whole send
                    // as failed.
                    InternetAddress adr = new InternetAddress(rcp, true);
                    // The personal name is set to the address itself, encoded in the chosen
                    // charset.
                    adr.setPersonal(adr.getAddress(), charset);
                    message.addRecipient(Message.RecipientType.TO, adr);
                }
            }
        }

        private void addSender(MimeMessage message) throws Exception {
            // With no sender configured, this method sets no From header.
            if (sender != null) {
                InternetAddress adr = new InternetAddress(sender);
                adr.setPersonal(adr.getAddress(), charset);
                message.setFrom(adr);
            }
        }

        private Session getSession() {
            Session session;
            // The system properties are cloned so that the SMTP settings below change only this
            // session and not the JVM-wide properties.
            Properties properties = (Properties) System.getProperties().clone();

            properties.setProperty("mail.smtp.host", host);
            properties.setProperty("mail.smtp.port", Integer.toString(port));
            // A null user means no login: the session gets no authenticator and mail.smtp.auth is
            // not set.
            if (user == null) {
                session = Session.getInstance(properties);
            } else {
                // A null password becomes an empty string before it reaches
                // PasswordAuthentication.
                password = password == null ? "" : password;
                // Without this JavaMail never logs in, whatever the authenticator.
                properties.setProperty("mail.smtp.auth", "true");
                session = Session.getInstance(properties, new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        // The anonymous authenticator reads the instance fields user and password
                        // when the server asks for a login.
                        return new PasswordAuthentication(user, password);
                    }
                });
            }
            return session;
        }

        private BodyPart getAttachPart(String path) throws Exception {
            BodyPart attachPart = new MimeBodyPart();

            // Paths are resolved through the execution context, and the existence check makes a
            // missing file fail before anything is sent, with its absolute path in the message.
            File attach = taskContext.getExecutionContext().resolveConfigFile(path);
            if (!attach.exists()) {
                throw new EwfRuntimeException("Attachment file does not exists: " + attach.getAbsolutePath());
            }

            DataSource source = new FileDataSource(attach);

            attachPart.setDataHandler(new DataHandler(source));
            // Only the file's own name, without its folder, is shown to the recipient.
            attachPart.setFileName(attach.getName());
            return attachPart;
        }

        private List<String> getAttachPaths() {
            List<String> attachPaths = new LinkedList<String>();
            // Entries with a null path are skipped; the LinkedList keeps the configured order, so
            // attachments appear in that order.
            for (EwfSendMailTaskAttach attachLineExpression : attachFiles) {
                String attachLine = attachLineExpression.getAttachFile();
                if (attachLine != null) {
                    attachLine = taskContext.evaluateEwfSemiExpressionToString(attachLine, false);
                    String[] attachesOnLine = attachLine.split("\n");
                    for (String attachFile : attachesOnLine) {
                        attachPaths.add(attachFile);
                    }
                }
            }
            return attachPaths;
        }

        private String getStartMessage() {
            // The log line shows the evaluated subject but the raw recipient expressions, because
            // recipients are evaluated only later in addAllRecipients.
            StringBuilder message = new StringBuilder("Starting sending email ").append(emailSubject).append(" to ");
            for (int i = 0; i < recipients.length; i++) {
                if (i > 0) {
                    message.append(", ");
                }
                message.append(recipients[i].getRecipient());
            }
            return message.toString();
        }

    }

    /**
     * Shared empty arrays keep attachFiles and recipients non-null, so the instance can loop over
     * them without null checks.
     */
    private static final EwfSendMailTaskAttach[] NO_ATTACH_FILES = new EwfSendMailTaskAttach[0];

    private static final EwfSendMailTaskRecipient[] NO_RECIPIENTS = new EwfSendMailTaskRecipient[0];

    private String smtpServer;

    private String emailSubject;

    private EwfSendMailTaskAttach[] attachFiles = NO_ATTACH_FILES;

    private String body;

    private String sender;

    private String charset;

    private EwfSendMailTaskRecipient[] recipients = NO_RECIPIENTS;

    private MailType mailType;

    @Required
    @Server(type = "smtp")
    @WorkflowExpression(semiExpression = true)
    @DisplayPriority(priority = 35)
    public String getSmtpServer() {
        return smtpServer;
    }

    public void setSmtpServer(String smtpServer) {
        this.smtpServer = smtpServer;
    }

    @Required
    @WorkflowExpression(semiExpression = true)
    @DisplayPriority(priority = 15)
    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }

    @Expanded
    @DisplayPriority(priority = 25)
    public EwfSendMailTaskAttach[] getAttachFiles() {
        return attachFiles;
    }

    public void setAttachFiles(EwfSendMailTaskAttach[] attachFiles) {
        // A null array from the caller is replaced with the shared empty array.
        this.attachFiles = ObjectUtils.nvl(attachFiles, NO_ATTACH_FILES);
    }

    @Required
    @Expanded
    @DisplayPriority(priority = 20)
    public EwfSendMailTaskRecipient[] getTo() {
        return recipients;
    }

    public void setTo(EwfSendMailTaskRecipient[] receivers) {
        // A null array from the caller is replaced with the shared empty array.
        this.recipients = ObjectUtils.nvl(receivers, NO_RECIPIENTS);
    }

    @Required
    @WorkflowExpression(semiExpression = true)
    @DisplayPriority(priority = 30)
    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @DisplayPriority(priority = 50)
    public String getFrom() {
        return sender;
    }

    public void setFrom(String sender) {
        this.sender = sender;
    }

    @Override
    public void validate(IValidationContext ctx, PathContext path) {
    }

    @Override
    public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
        // Each call builds a new instance that copies the current configuration values.
        return new EwfSendMailTaskInstance(this, ctx);
    }

    @DisplayPriority(priority = 55)
    @ValueList(source = "com.garnolor.dqc.commons.util.StringUtil.getAvailableCharsets", caseInsensitive = true)
    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    @Required
    @DisplayPriority(priority = 40)
    public MailType getMailType() {
        return mailType;
    }

    public void setMailType(MailType mailType) {
        this.mailType = mailType;
    }

}
