/*
 * Serves an HTTP request that starts a workflow. handleRequest reads the workflow id parameter,
 * looks the entry up through the component, then checks access rights and workflow state. It
 * gathers variables from the prefixed parameters, validates the workflow at runtime against a
 * context built from them, launches it through the run registry and answers with a small JSON
 * object. Each rejection sets a status, usually with a plain-text body, and returns false.
 */
package com.garnolor.adt.runtime.http;

import com.garnolor.adt.core.IEwfExecutionContext;
import com.garnolor.adt.core.IEwfExecutionWorkflow;
import com.garnolor.adt.internal.core.model.validation.EwfExecutionWorkflowModelValidator;
import com.garnolor.adt.internal.core.model.validation.EwfValidationContext;
import com.garnolor.adt.internal.core.model.validation.IEwfValidationContext;
import com.garnolor.adt.internal.core.runtime.EwfExecutionContext;
import com.garnolor.adt.model.workflow.WorkflowEntry;
import com.garnolor.adt.model.workflow.WorkflowState;
import com.garnolor.adt.resources.AdtResourcesProvider;
import com.garnolor.adt.runtime.WorkflowInvocationInfo;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.adt.web.WorkflowServerComponentInstance;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.messages.ModelMessage;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.IWebRequestHandler;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP request handler for running of workflows.
 */
public class EwfHttpRequestHandler implements IWebRequestHandler {
    /**
     * Request parameter holding the workflow id; only its first value is used.
     */
    public static final String WORKFLOW_ID_TO_RUN = "id";
    /**
     * Parameter names starting with this prefix, compared after lower-casing the name, become
     * workflow variables with the prefix cut off.
     */
    public static final String VAR_PFX = "vars.";

    public WorkflowServerComponentInstance wfComponent;

    private IMessageResources msgRes = AdtResourcesProvider.getProvider();

    public EwfHttpRequestHandler(WorkflowServerComponentInstance component) {
        this.wfComponent = component;
    }

    /**
     * The status is set first, and a body is written only when it is non-blank after trimming;
     * write and close failures are swallowed so that building an error response never throws.
     */
    private void setupProblemResponse(IWebRequest request, int code, String body) {
        request.setResponseStatus(code, null);
        if (StringUtil.trimToNull(body) == null) {
            return;
        }
        OutputStream os = null;
        try {
            os = request.getOutputStream();
            os.write(body.getBytes());
        } catch (IOException e) {
            // ignore
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Example: parameter Vars.limit=10 gives variable limit with value 10, because the prefix test
     * lower-cases the key while the substring keeps the rest of the original key; a parameter with
     * zero or several values is skipped.
     */
    private Map<String, VarValue> collectVariables(MultiHashMap<String, String> params) {
        Map<String, VarValue> variables = new HashMap<>();
        int pfxSize = VAR_PFX.length();
        for (String key : params.keySet()) {
            if (key.toLowerCase().startsWith(VAR_PFX)) {
                List<String> values = params.get(key);
                if (values != null && values.size() == 1) {
                    variables.put(key.substring(pfxSize), new VarValue(values.get(0)));
                }
            }
        }
        return variables;
    }

    /**
     * Validates the workflow instance in the runtime mode.
     *
     * @param wfe     workflow entry
     * @param request the current http request
     * @return true, if the model is without problems
     */
    private boolean validateWorkflow(WorkflowEntry wfe, IEwfExecutionContext rtContext, IWebRequest request) {
        IEwfExecutionWorkflow execWf = wfe.getWorkflow();

        // The validation context wraps the runtime context, so runtime checks see the variables
        // supplied with this request.
        IEwfValidationContext valContext = new EwfValidationContext(rtContext);
        EwfExecutionWorkflowModelValidator validator = new EwfExecutionWorkflowModelValidator(execWf);
        validator.validateAtRuntime(valContext);

        ModelMessages messages = valContext.getMessages();
        // Only a fatal message set stops the run; the 412 body then lists every message, non-fatal
        // ones included, each on its own line with its severity and resolved text.
        if (messages.isFatal()) {
            StringBuilder b = new StringBuilder(msgRes.getMessage("wf.http.missingParams.label"));
            for (ModelMessage msg : messages.getMessages()) {
                b.append("\n").append(msg.getSeverity()).append(": ")
                        .append(msgRes.getMessage(msg.getKey(), msg.getArgs()));
            }

            setupProblemResponse(request, 412, b.toString());
            return false;
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean handleRequest(IWebRequest request)
            throws Exception {
        String[] wfIds = request.getParameterValues(WORKFLOW_ID_TO_RUN);
        // Missing, empty or blank ids are rejected with 412 before any lookup.
        if (wfIds == null || wfIds.length < 1 || StringUtil.trimToNull(wfIds[0]) == null) {
            String expl = "No workflow id defined";
            setupProblemResponse(request, 412, expl);
            return false;
        }
        WorkflowEntry wfe = wfComponent.getWorkflowEntry(wfIds[0], true);
        if (wfe == null) {
            String expl = "Wofkflow with id '" + wfIds[0] + "' was not found";
            setupProblemResponse(request, 404, expl);
            return false;
        }

        // Lacking rights yields 401 with no body, unlike the other rejections.
        if (!wfComponent.userHasRights(wfe, request)) {
            request.setResponseStatus(401, null);
            return false;
        }

        String wfId = wfe.getId();

        // ERROR and UNKNOWN give 412 and DELETED gives 404; any other state goes on towards
        // launch.
        WorkflowState wfState = wfe.getState();
        if (wfState == WorkflowState.ERROR) {
            String expl = "Workflow '" + wfId + "' cannot be run since it contains errors";
            setupProblemResponse(request, 412, expl);
            return false;
        }
        if (wfState == WorkflowState.DELETED) {
            String expl = "Workflow '" + wfId + "' cannot be started since it was already deleted";
            setupProblemResponse(request, 404, expl);
            return false;
        }
        if (wfState == WorkflowState.UNKNOWN) {
            String expl = "Workflow '" + wfId + "' cannot be started since it is in unknown state";
            setupProblemResponse(request, 412, expl);
            return false;
        }

        // The caller's name is used both in the validation context and as the launching user.
        String username = request.getUserIdentity().getName();
        MultiHashMap<String, String> params = request.getParameters();
        Map<String, VarValue> variables = collectVariables(params);

        // This context is built only for validation; the launch below receives the entry, user and
        // variables directly rather than this object.
        IEwfExecutionContext execContext = new EwfExecutionContext(null, wfe.getId(), username, wfComponent.getEnvironment(), variables, null, wfe.getWorkflow().getFinalStateCondition(), null);
        if (!validateWorkflow(wfe, execContext, request)) {
            return false;
        }

        // Reached only after validation passed, so a workflow with fatal validation messages is
        // never started.
        WorkflowInvocationInfo info = wfComponent.getRunRegistry().launchWorkflow(wfe, username, variables, false, null);

        // True is returned only after the response with the instance id has been written.
        writeResponse(request, wfId, info);

        return true;
    }

    private void writeResponse(IWebRequest request, String wfId, WorkflowInvocationInfo info)
            throws IOException {
        // The JSON is built in memory first so its exact UTF-8 byte length can be set as
        // Content-Length before writing; for id w1 the body starts {"id":"w1","instanceId":.
        StringWriter sw = new StringWriter();
        JsonWriter writer = new JsonWriter(sw);
        writer.beginObject();
        writer.name("id").value(wfId);
        writer.name("instanceId").value(info.getWorkflowInstanceId());
        writer.endObject();
        writer.close();

        byte[] bytes = sw.toString().getBytes("UTF-8");
        request.setResponseHeader("Content-Type", "application/json; charset=utf-8");
        request.setResponseHeader("Content-Length", Integer.toString(bytes.length));

        // try-with-resources closes the stream after the flush; an IOException here propagates out
        // of handleRequest.
        try (OutputStream os = request.getOutputStream()) {
            os.write(bytes);
            os.flush();
        }
    }
}
