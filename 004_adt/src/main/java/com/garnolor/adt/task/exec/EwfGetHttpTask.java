/*
 * Downloads an HTTP resource into a file as a workflow task, retrying until the server answers 200
 * or the attempt limit is reached. The outer class holds the configured properties and validates
 * only the retry count. createInstance gives a new inner instance this config and the execution
 * context. When the instance runs, initialize evaluates the URL resource, polling interval, file
 * name, headers and POST parameters, then rejects an explicit Authorization header that is
 * combined with a non-none auth config. pollingLoop then resolves and checks the output file once
 * and calls getFile for each attempt, and every error path ends as a failed TaskResult.
 */
package com.garnolor.adt.task.exec;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.adt.task.base.IUrlResourceConfig;
import com.garnolor.adt.task.base.KeyValueMapping;
import com.garnolor.adt.tools.CombinedLogger;
import com.garnolor.adt.tools.EwfLogTools;
import com.garnolor.adt.tools.FileOperationUtils;
import com.garnolor.adt.tools.TimeCounter;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.FileName;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.auth.INoneAuthConfig;
import com.garnolor.dqc.commons.io.StreamUtils;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.io.http.CommonHttpClient;
import com.garnolor.dqc.io.http.HttpClientRequest;
import com.garnolor.dqc.io.http.HttpClientResponse;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.resources.IResource;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

@WorkflowTask(largeIcon = "icons/HttpGet.large.png", category = @WorkflowTaskCategory("wf.category.common"))
@DisplayName("wf.label.EwfGetHttpTask")
public class EwfGetHttpTask implements IEwfTaskExecutableConfig {
    private String fileName;
    private IUrlResourceConfig urlResource;
    /**
     * Kept as an expression string and evaluated to an int only at run time, then used as the
     * millisecond sleep between attempts; with the default "1000" there is one second between
     * attempts.
     */
    private String pollingInterval = "1000";
    /**
     * Counts extra attempts after the first one, so the default 1 allows two requests in total and
     * 0 allows exactly one.
     */
    private int retry = 1;
    private KeyValueMapping.Mapper httpHeaders;
    /**
     * Selects POST and makes postParams take effect; when false, postParams is never evaluated.
     */
    private boolean usePostMethod;
    private KeyValueMapping.Mapper postParams;
    /**
     * Passed to FileOperationUtils.checkOutputFile before any request is made.
     */
    private boolean overwriteFlag;
    
    

    /**
     * Get URL resource configuration.
     * 
     * @return Connection URL resource configuration.
     */
    @Required
    @DisplayPriority(priority = 10)
    public IUrlResourceConfig getUrlResource() {
        return urlResource;
    }

    /**
     * Set URL resource configuration.
     * 
     * @param urlResource Connection URL resource configuration.
     */
    public void setUrlResource(IUrlResourceConfig urlResource) {
        this.urlResource = urlResource;
    }
    
    @Required
    @FileName(existing = false)
    @WorkflowExpression(semiExpression = true)
    @DisplayPriority(priority = 15)
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    /**
     * @return the pollingInterval
     */
    @Required
    @WorkflowExpression(returnType = DataTypeEnum.INTEGER)
    @DisplayPriority(priority = 18)
    public String getPollingInterval() {
        return pollingInterval;
    }

    /**
     * @param pollingInterval the pollingInterval to set
     */
    public void setPollingInterval(String pollingInterval) {
        this.pollingInterval = pollingInterval;
    }
    
    @DisplayPriority(priority = 17)
    public int getRetry() {
        return retry;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    /**
     * @return the usePostMethod
     */
    @DisplayPriority(priority = 20)
    public boolean isUsePostMethod() {
        return usePostMethod;
    }

    /**
     * @param post the usePostMethod to set
     */
    public void setUsePostMethod(boolean post) {
        this.usePostMethod = post;
    }
    
    @DisplayPriority(priority = 19)
    public KeyValueMapping.Mapper getHttpHeaders() {
        return httpHeaders;
    }

    public void setHttpHeaders(KeyValueMapping.Mapper headerParams) {
        this.httpHeaders = headerParams;
    }
    
    
    /**
     * @return the overwriteFlag
     */
    @DisplayPriority(priority = 16)
    public boolean isOverwriteFlag() {
        return overwriteFlag;
    }

    /**
     * @param overwriteFlag the overwriteFlag to set
     */
    public void setOverwriteFlag(boolean overwriteFlag) {
        this.overwriteFlag = overwriteFlag;
    }

    

    @DisplayPriority(priority = 21)
    public KeyValueMapping.Mapper getPostParams() {
        return postParams;
    }

    public void setPostParams(KeyValueMapping.Mapper postParams) {
        this.postParams = postParams;
    }


    @Override
    public void validate(IValidationContext context, PathContext path) {
        // Zero passes because it still means a single attempt; only negative values are reported,
        // under the "retry" property path.
        if (retry < 0) {
            context.addMessage(Severity.ERROR, "wf.validate.task.timing.notPositiveNumber", null, path.addProperty("retry"));
        }
    }

    @Override
    public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
        // The instance keeps a reference to this config and reads its values in initialize at the
        // start of run, not at construction.
        return new EwfGetHttpTaskInstance(ctx, this);
    }

    /**
     * The non-final fields are all filled by initialize at the start of run. The two maps are
     * cleared there, so a repeated run does not keep entries left over from an earlier one.
     */
    private static final class EwfGetHttpTaskInstance implements IEwfTaskExecutable {

        private String url;
        private String fileName;
        private IUrlResource urlResource;
        private int retry;
        private int pollingInterval;
        private final IEwfTaskExecutionContext ctx;
        private final EwfGetHttpTask config;
        private String method;
        private boolean overwriteFlag;
        private Map<String,String> headers = new HashMap<>();
        private Map<String,String> postData = new HashMap<>();

        public EwfGetHttpTaskInstance(IEwfTaskExecutionContext ctx, EwfGetHttpTask config) {
            this.ctx = ctx;
            this.config = config;
        }

        @Override
        public TaskResult run() throws Exception {
            CombinedLogger logger = EwfLogTools.createCombinedLoggers(ctx);
            TimeCounter tc = new TimeCounter();
            logger.info("starting...");

            try {
                initialize();
                pollingLoop(logger);
                logger.info("Finished ok! (" + EwfLogTools.makeTimeSpentMsg(tc) + ")");
                return TaskResult.OK_RESULT;
            } catch (MalformedURLException mue) {
                logger.fatal("Wrong url '" + url + "'.", mue);
                return new TaskResult(mue);
            } catch (Exception e) {
                logger.fatal("Error processing task", e);
                return new TaskResult(e);
            } finally {
                // Runs on every path, including both early returns, so the combined logger is
                // always closed.
                logger.close();
            }
        }

        private void initialize() throws EwfRuntimeException {
            // A null result means the configured resource could not be resolved in this context,
            // which the next check turns into a task failure.
            urlResource = config.getUrlResource().urlResourceConf(ctx);
            
            if (urlResource == null) {
                throw new EwfRuntimeException("unknown URL resource '" + config.getUrlResource() + "'");
            }
            
            url = urlResource.getUrl();
            retry = config.getRetry();
            // The expression is evaluated in the task context and read as an int, with 0 passed as
            // the fallback; 0 makes the loop retry without pausing.
            pollingInterval = ctx.evaluateExpression(config.getPollingInterval()).getIntValue(0);
            overwriteFlag = config.isOverwriteFlag();
            
            // The result is a path string, which pollingLoop resolves relative to the context.
            fileName = ctx.evaluateEwfSemiExpressionToString(config.getFileName(), false);
            
            // Must run before any request is built, because createRequest branches on the method
            // string set here.
            setMethod();
            headers.clear();
            if (config.getHttpHeaders()!=null) {
                for (Map.Entry<String, VarValue> entry : config.getHttpHeaders().evaluate(ctx).entrySet()) {
                    // Header values use null as their string default, whereas POST values in
                    // setMethod use a single space.
                    headers.put(entry.getKey(), entry.getValue().getStringValue(null));
                }
            }
            // Runs after the headers map is filled, since the check reads it.
            checkAuthorizationHeader();
        }

        /**
         * Chooses the HTTP method and, for POST, evaluates the post parameters.
         */
        private void setMethod() {
            if (config.isUsePostMethod()) {
                method = "POST";
                postData.clear();
                if (config.getPostParams()!=null) {
                    for (Map.Entry<String, VarValue> entry : config.getPostParams().evaluate(ctx).entrySet()) {
                        // A parameter with no string value is sent as " ".
                        postData.put(entry.getKey(), entry.getValue().getStringValue(" "));
                    }
                }
            }
            else {
                method = "GET";
            }
        }
        
        private void checkAuthorizationHeader() throws EwfRuntimeException {
            // An explicit Authorization header is allowed only when the resource's auth config is
            // the INoneAuthConfig kind.
            if (headers.get("Authorization") != null && !(urlResource.getAuthConfig() instanceof INoneAuthConfig)) {
                throw new EwfRuntimeException("Authorization definition is ambiguous, both 'Authorization' in header and authorization properties are set.");
            }
        }
        
        private void pollingLoop(ILogger logger) throws Exception {
            IResource file = FileOperationUtils.resolvePathToContext(fileName, ctx);

            // The file is resolved and checked once, before the loop, so a failed check ends the
            // task without any HTTP request.
            FileOperationUtils.checkOutputFile(file, overwriteFlag);
            
            // i is the number of the current attempt. With retry=1: attempt 1 fails and i becomes
            // 2, 2>2 is false, so it sleeps; attempt 2 fails and i becomes 3, 3>2, so it throws.
            // That is retry+1 attempts in all.
            int i = 1;
            for(;;) {
                logger.info(i + ". attempt to get http from " + url);
                
                try {
                    if(getFile(logger, file)) {
                        break;
                    }
                } catch (Exception e) {
                    // An exception during an attempt is logged and counted as a failed attempt,
                    // just like a non-200 reply.
                    logger.warn("Unable to get http resource.", e);
                }

                i++;
                
                if(i>retry+1) {
                    throw new EwfRuntimeException("Number of attempts exceeded retry parameter(" + retry + ").");
                }

                // The sleep comes after the limit check, so there is no pause after the last
                // failed attempt.
                Thread.sleep(pollingInterval);
            }
        }

        private boolean getFile(ILogger logger, IResource target) throws Exception {
            // A new client is created, configured from the URL resource and disposed for every
            // attempt; no connection state carries over between attempts.
            CommonHttpClient httpClient = null;
            try {
                httpClient = new CommonHttpClient();
                httpClient.setFollowRedirects(true);

                httpClient.configureFromResource(urlResource);

                HttpClientRequest request = createRequest(httpClient);
                HttpClientResponse response = httpClient.makeRequest(request);
                
                int responseCode = response.getResponseCode();
                // Only exactly 200 counts as success; any other final code, for example 204 or
                // 404, returns false and leads to another attempt.
                if (responseCode == 200) {
                    // The target's output stream is opened only after a 200 reply. All three
                    // streams close in reverse order once the copy finishes or fails.
                    try (InputStream input = response.getContentAsStream();DataInputStream in = new DataInputStream(new BufferedInputStream(input)); OutputStream out = target.getOutputStream()) {
                        logger.info("Content-Type = " + response.getContentType());
                        logger.info("Content-Length = " + response.getContentLength());

                        logger.info("Downloading to '" + fileName + "'.");

                        StreamUtils.copy(in, out);
                    }
                    // Returning true makes pollingLoop break out and the task finish OK.
                    return true;
                } else {
                    logger.info("No file to download. Server replied HTTP code: " + responseCode);
                    return false;
                }
            } finally {
                httpClient.dispose();
            }
        }

        /**
         * Creates a GET or POST request with the configured headers.
         * 
         * @param httpClient client used to create the request
         * @return prepared request
         * @throws UnsupportedEncodingException if the post payload cannot be encoded
         */
        private HttpClientRequest createRequest(CommonHttpClient httpClient) throws UnsupportedEncodingException {
            HttpClientRequest request = null;
            // Any method value other than "GET" builds a POST whose payload is postData, encoded
            // as UTF-8.
            if (method.equals("GET")){
                 request = httpClient.createGetRequest(url);
            }
            else {
                request = httpClient.createPostRequest(url);
                request.setPayload(postData, "UTF-8");
            }
            
            // The configured headers are applied to both GET and POST requests, after the payload
            // is set.
            for (Map.Entry<String,String> entry : headers.entrySet()) {
                request.setHeader(entry.getKey(), entry.getValue());
            }

            request.disableCaching();
            return request;
        }
    }

}
