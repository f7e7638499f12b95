/*
 * Holds the settings of a secure file transfer step: the name of a registered URL resource, a
 * file, a target directory, private key and known hosts paths, and session parameters. The nested
 * EwfCustomStepBase turns these settings into runtime values. Its initialize method looks the URL
 * resource up through the context's support registry and takes the URL, user and password from it.
 * It then evaluates the remaining settings, so its protected fields stay null until initialize has
 * returned.
 */
package com.garnolor.adt.task.base;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.dqc.commons.annotations.DisableProtocol;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.FolderName;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.annotations.Server;
import com.garnolor.dqc.commons.annotations.SupportedAuthentications;
import com.garnolor.dqc.commons.auth.IAuthConfig;
import com.garnolor.dqc.commons.auth.IBasicAuthConfig;
import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.environment.contribution.IUrlResourceSupport;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

import java.text.MessageFormat;

public abstract class SecureFileTransferBase implements IEwfTaskExecutableConfig {

    /**
     * Name of a registered URL resource, possibly written as a semi-expression, not a URL itself;
     * initialize evaluates it and looks it up by the resulting name.
     */
    private String urlResource;

    private String file;

    private String targetDirectory;

    /**
     * Both paths are kept exactly as entered and are evaluated as semi-expressions only in
     * EwfCustomStepBase.initialize.
     */
    private String privateKeyPath;
    private String knownHostsPath;
    /**
     * Unlike the string settings, session parameters are never evaluated; initialize hands the
     * step this same array reference.
     */
    private JschSessionParameter[] sessionParameters;

    @Override
    public void validate(IValidationContext context, PathContext path) {

    }

    @Required
    @DisplayPriority(priority = 1)
    @Server(type = "generic")
    @SupportedAuthentications("basic")
    @WorkflowExpression(semiExpression = true)
    public String getUrlResource() {
        return urlResource;
    }

    public void setUrlResource(String urlResource) {
        this.urlResource = urlResource;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getTargetDirectory() {
        return targetDirectory;
    }

    public void setTargetDirectory(String targetDirectory) {
        this.targetDirectory = targetDirectory;
    }

    @DisplayPriority(priority = 21)
    @FolderName(existing=false)
    @WorkflowExpression(semiExpression = true)
    @DisableProtocol(resource = true)
    public String getPrivateKeyPath() {
        return privateKeyPath;
    }

    public void setPrivateKeyPath(String privateKeyPath) {
        this.privateKeyPath = privateKeyPath;
    }

    @DisplayPriority(priority = 22)
    @FolderName(existing=false)
    @WorkflowExpression(semiExpression = true)
    @DisableProtocol(resource = true)
    public String getKnownHostsPath() {
        return knownHostsPath;
    }

    public void setKnownHostsPath(String knownHostsPath) {
        this.knownHostsPath = knownHostsPath;
    }

    @Expanded
    @DisplayPriority(priority = 30)
    public JschSessionParameter[] getSessionParameters() {
        return sessionParameters;
    }

    public void setSessionParameters(JschSessionParameter[] sessionParameters) {
        this.sessionParameters = sessionParameters;
    }

    /**
     * Shared base for the executable side of the step: it keeps the configuration and context it
     * was built with and holds the resolved values that initialize fills in.
     */
    protected static abstract class EwfCustomStepBase implements IEwfTaskExecutable {
        protected final SecureFileTransferBase config;
        protected final IEwfTaskExecutionContext ctx;

        protected String file;

        protected String url;
        protected String username;
        protected String password;
        protected String privateKeyPath;
        protected String knownHostsPath;
        protected String targetDirectory;
        protected JschSessionParameter[] sessionParameters;

        protected EwfCustomStepBase(SecureFileTransferBase config, IEwfTaskExecutionContext ctx) {
            this.config = config;
            this.ctx = ctx;
        }

        /**
         * The steps run in a fixed order: registry lookup, resource resolution, authentication
         * check, then path, file and directory evaluation. Each failure throws before the later
         * fields are assigned. For example, an unknown resource name leaves url, username,
         * password and all paths null.
         */
        protected void initialize() throws EwfRuntimeException {
            IContributedSupportRegistry contributedSupportRegistry = ctx.getService(IContributedSupportRegistry.class);

            IUrlResourceSupport urlResourceSupport = (IUrlResourceSupport) contributedSupportRegistry.getSupport(IUrlResourceSupport.class);

            String urlResourceName = ctx.evaluateEwfSemiExpressionToString(config.getUrlResource(), false);
            IUrlResource urlResource = urlResourceSupport.getUrlByName(urlResourceName);
            if (urlResource == null) {
                throw new EwfRuntimeException("unknown URL resource '" + urlResourceName + "'");
            }

            url = urlResource.getUrl();
            IAuthConfig authConfig = urlResource.getAuthConfig();
            // A null auth config also fails this instanceof test, so a resource with no
            // authentication is rejected the same way as one with a non-basic type.
            if (authConfig instanceof IBasicAuthConfig) {
                IBasicAuthConfig basicAuthConfig = (IBasicAuthConfig) authConfig;
                username = basicAuthConfig.getUser();
                password = basicAuthConfig.getPassword();
            } else {
                // MessageFormat treats a single quote as the start of quoted text, so the doubled
                // quotes are needed to print literal quotes. A resource named ftp yields: URL
                // resource 'ftp' must have basic authentication.
                throw new EwfRuntimeException(MessageFormat.format("URL resource ''{0}'' must have basic authentication", urlResourceName));
            }

            privateKeyPath = ctx.evaluateEwfSemiExpressionToString(config.getPrivateKeyPath(), false);
            knownHostsPath = ctx.evaluateEwfSemiExpressionToString(config.getKnownHostsPath(), false);

            file = ctx.evaluateEwfSemiExpressionToString(config.getFile(), false);

            targetDirectory = ctx.evaluateEwfSemiExpressionToString(config.getTargetDirectory(), false);

            sessionParameters = config.getSessionParameters();
        }

    }

}
