/*
 * Renders the results page of a workflow definition and the detail page of one of its run
 * instances in the web console. For a definition, doRenderDoGet shows a summary table and then,
 * when the entry is in the OK state and the user has rights, a form for launch variables, the
 * running executions and a paged history of finished instances. doRenderDoPost first acts on a
 * start, resume or forced-resume command and then renders that same view. For an instance, the
 * item methods pass display to WfRunningStep, after an optional stop of its execution.
 */
package com.garnolor.adt.web.pages;

import com.garnolor.adt.config.EwfVariables;
import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.core.IEwfExecution;
import com.garnolor.adt.core.IEwfExecutionWorkflow;
import com.garnolor.adt.core.IEwfHostInfo;
import com.garnolor.adt.internal.core.runtime.EwfExecution;
import com.garnolor.adt.internal.core.runtime.EwfWorkflowTools;
import com.garnolor.adt.model.persistence.WorkflowPersistModel;
import com.garnolor.adt.model.storage.IStateStorage;
import com.garnolor.adt.model.workflow.WorkflowEntry;
import com.garnolor.adt.model.workflow.WorkflowState;
import com.garnolor.adt.persistence.EwfColumnType;
import com.garnolor.adt.persistence.EwfOrderDefinition;
import com.garnolor.adt.persistence.EwfPaging;
import com.garnolor.adt.runtime.instance.EwfWorkflowRuntimeInstance;
import com.garnolor.adt.runtime.instance.WorkflowRuntimeInstanceRegistry;
import com.garnolor.adt.runtime.instance.persist.StoredEwfHostInfo;
import com.garnolor.adt.tools.EwfSystemTools;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.adt.web.WorkflowServerComponentInstance;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.model.messages.ModelMessage;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.console.PathElementEscaper;
import com.garnolor.dqc.web.console.WebConsoleUtils;
import com.garnolor.dqc.web.page.HierarchicalCollectionPageStepBase;
import com.garnolor.dqc.web.page.elements.AbstractPageElement;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.Div;
import com.garnolor.dqc.web.page.elements.FormSubmitButton;
import com.garnolor.dqc.web.page.elements.FormTextField;
import com.garnolor.dqc.web.page.elements.IRenderable;
import com.garnolor.dqc.web.page.elements.LineBreak;
import com.garnolor.dqc.web.page.elements.Link;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.StyledText;
import com.garnolor.dqc.web.page.elements.Table;
import com.garnolor.dqc.web.page.elements.Text;
import com.garnolor.dqc.web.page.elements.grid.Grid;
import com.garnolor.dqc.web.page.elements.grid.HeaderRowPresenter;
import com.garnolor.dqc.web.page.elements.grid.IRowCreator;
import com.garnolor.dqc.web.page.elements.grid.IRowProvider;
import com.garnolor.dqc.web.utils.WebUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class WfResultsStep extends HierarchicalCollectionPageStepBase {
    /**
     * Form fields named with this prefix plus a variable name are written by renderVariableEdits
     * and read back by extractVariables, so both sides depend on this one constant.
     */
    private static final String VAR_PREFIX = "vars.";
    private static final String CMD_START_NEW_WF = "startNewInstance";
    /**
     * Resume buttons use this prefix followed by the instance id as their action id;
     * locateResumeId strips it again in doRenderDoPost.
     */
    private static final String CMD_RESUME_PREFIX = "resume-";
    private static final String CMD_FORCED_RESUME_PREFIX = "forcedResume-";

    /**
     * Execution states counted as history: the finished outcomes plus RESUMED. Instances in these
     * states are counted and paged by getFinishedInstances, and their ids are used to keep them
     * out of the running list.
     */
    private static Set<EwfExecutionStatus> FINISHED_STATES = new HashSet<>();

    static {
        FINISHED_STATES.add(EwfExecutionStatus.FINISHED_FAILURE);
        FINISHED_STATES.add(EwfExecutionStatus.FINISHED_OK);
        FINISHED_STATES.add(EwfExecutionStatus.FINISHED_STOP);
        FINISHED_STATES.add(EwfExecutionStatus.RESUMED);
    }

    private final WorkflowServerComponentInstance component;

    public WfResultsStep(WorkflowServerComponentInstance component) {
        this.component = component;
    }

    @Override
    public void doGet(Object element, IWebRequest request, Container container, IMessageResources resources) {
        doRenderDoGet(element, request, container, component, resources, request.getPath());
    }

    @Override
    public void doPost(Object element, IWebRequest request, String actionId, Container container, IMessageResources res) throws IOException {
        doRenderDoPost(element, request, actionId, container, component, res, request.getPath());
    }

    @Override
    public void doPostItem(Object element, IWebRequest request, String actionId, Container container, IMessageResources res) throws IOException {
        // A fresh bean holds the default filter; with cmd_clear_filter it is left unfilled, so the
        // page renders with the filter reset.
        WfTasksStep.TaskFilterBean tfb = new WfTasksStep.TaskFilterBean();
        if (!"cmd_clear_filter".equals(actionId)) {
            try {
                WebUtils.parametersToSimpleBean(request.getParameters(), tfb);
            } catch (ReflectionException e) {
            }
        }
        // The stop request needs an execution that is still active and is an EwfExecution; in any
        // other case the action falls through and the page is simply re-rendered.
        if ("cmd_stop_wf".equals(actionId)) {
            EwfWorkflowRuntimeInstance rtInstance = (EwfWorkflowRuntimeInstance) element;
            IEwfExecution ex = component.getRunRegistry().getInstanceExecution(rtInstance);
            if (ex.isActive() && ex instanceof EwfExecution) {
                ex.stop();
            }
        }
        // Rendering is done after the optional stop, so the page reflects the new execution state
        // and the filter just parsed from the request.
        doRenderDoGetItem(element, request, container, res, tfb);
    }

    /**
     * Returns the text after the prefix, or null when actionId does not start with it. For example
     * "resume-42" with prefix "resume-" gives "42", while "forcedResume-42" with the same prefix
     * gives null, so the two resume commands cannot be mistaken for each other.
     */
    private static String locateResumeId(String actionId, String testPrefix) {
        if (actionId.startsWith(testPrefix)) {
            return actionId.substring(testPrefix.length());
        } else {
            return null;
        }
    }

    /**
     * Handles the definition page's buttons. The action id selects one of three commands and is
     * then ignored, and the page is always re-rendered through doRenderDoGet, so an unknown action
     * id just redisplays the page.
     */
    public static void doRenderDoPost(Object element, IWebRequest request, String actionId, Container container,
                                      WorkflowServerComponentInstance component, IMessageResources resources, String basePath) throws IOException {
        WorkflowEntry we = (WorkflowEntry) element;
        WorkflowRuntimeInstanceRegistry registry = component.getRunRegistry();
        String username = request.getUserIdentity().getName();
        String resumeId = null;
        if (CMD_START_NEW_WF.equals(actionId)) {
            // The launch variables come from the vars.* text fields rendered by
            // renderVariableEdits.
            registry.launchWorkflow(we, username, extractVariables(request), true, null);
        } else if ((resumeId = locateResumeId(actionId, CMD_RESUME_PREFIX)) != null) {
            // The two resume commands call the registry the same way and differ only in the final
            // flag: false here, true for a forced resume.
            registry.resumeWorkflowInstance(resumeId, username, true, false);
        } else if ((resumeId = locateResumeId(actionId, CMD_FORCED_RESUME_PREFIX)) != null) {
            registry.resumeWorkflowInstance(resumeId, username, true, true);
        }
        doRenderDoGet(element, request, container, component, resources, basePath);
    }

    /**
     * Builds the launch variables from request parameters, keeping only keys with the vars.
     * prefix. Only the first value of each parameter is used; a key with no values maps to a
     * VarValue holding null. For example "vars.region=north" gives the entry region with value
     * north.
     */
    private static Map<String, VarValue> extractVariables(IWebRequest request) {
        Map<String, VarValue> map = new HashMap<>();
        for (String key : request.getParameters().keySet()) {
            if (key.startsWith(VAR_PREFIX)) {
                String varName = key.substring(VAR_PREFIX.length());
                List<String> vals = request.getParameters().get(key);
                map.put(varName, new VarValue(vals != null && vals.size() > 0 ? vals.get(0) : null));
            }
        }
        return map;
    }

    @Override
    public String getLabel(Object element, IMessageResources res) {
        if (element instanceof WorkflowEntry) {
            // Both page kinds share this step, so the label depends on whether the path element
            // resolved to a definition or to a run instance; any other type is rejected.
            return PAGE_LABEL;
        } else if (element instanceof EwfWorkflowRuntimeInstance) {
            return ((EwfWorkflowRuntimeInstance) element).getInstanceId();
        } else {
            throw new IllegalArgumentException("Unknown input object type");
        }
    }

    @Override
    public Object getObject(Object parentObject) {
        // The step shows the same object its parent resolved, without any lookup.
        return parentObject;
    }

    /**
     * Builds a section titled with the instance id and hands the rest of the rendering to
     * WfRunningStep. The workflow entry is looked up by the instance's workflow id, with false
     * passed as the second argument.
     */
    private void doRenderDoGetItem(Object element, IWebRequest request, Container container, IMessageResources resources, WfTasksStep.TaskFilterBean filterBean) throws IOException {
        EwfWorkflowRuntimeInstance instance = (EwfWorkflowRuntimeInstance) element;
        Section s = new Section(resources.getMessage("wf.results.stateResults", new Object[]{instance.getInstanceId()}));
        container.add(s);
        WorkflowEntry we = component.getWorkflowEntry(instance.getWorkflowId(), false);
        WfRunningStep.displayInstance(request, instance, we, component.getRunRegistry(), s.getContainer(), resources, filterBean);
    }

    @Override
    public void doGetItem(Object element, IWebRequest request, Container container, IMessageResources resources) throws IOException {
        // A GET always uses an empty filter bean; the filter is only taken from the request in
        // doPostItem.
        doRenderDoGetItem(element, request, container, resources, new WfTasksStep.TaskFilterBean());
    }

    /**
     * Renders each validation message as a severity label, an optional model element id in
     * parentheses and the localized message text. Only ERROR and WARNING get CSS classes; other
     * severities keep the plain style.
     */
    private static void renderMessages(Container container, ModelMessage[] messages, IMessageResources resources) {
        for (ModelMessage msg : messages) {
            Severity severity = msg.getSeverity();
            StyledText prefix = new StyledText(severity.toString());
            StyledText text = new StyledText(msg.getKey());

            if (severity == Severity.ERROR) {
                prefix.addCssClass("errorLabel");
                text.addCssClass("errorText");
            } else if (severity == Severity.WARNING) {
                prefix.addCssClass("warningLabel");
                text.addCssClass("warningText");
            }

            container.add(prefix);
            // A blank element id is trimmed to null here, so the parentheses are left out and only
            // " : " separates label and text.
            String taskId = StringUtil.trimToNull(msg.getModelElementId());
            String msgPrefix = " : ";
            if (taskId != null) {
                msgPrefix += "(" + msg.getModelElementId() + ") ";
            }

            container.addText(msgPrefix);
            container.add(new Text(resources.getMessage(msg.getKey(), msg.getArgs())));
            container.addLineBreak();
        }
    }

    @Override
    public Object getCollectionObject(Object parentObject, String id) {
        // The path element is unescaped before lookup, because instance links are built with
        // makeEscapedPath in RuntimeWorkflowsProvider.
        return component.getRunRegistry().getInstance(PathElementEscaper.unescapeElement(id));
    }

    /**
     * Adds a summary table for the definition: source path, state, multiplicity, role,
     * continue-on-failure, validation messages, and when the state is OK, a link to the tasks
     * page.
     */
    private static void showSummary(WorkflowEntry we, Container c, IMessageResources resources, String basePath) {
        Section inner = new Section("$#wf.results.wfSummary#$");
        c.add(inner);

        Table t = new Table();
        Table.TableRow tr = t.addTableRow();
        t.addCssClass("table gridTable");
        tr.addHeaderCell("$#wf.results.defSource#$");
        tr.addCell(we.getSourcePath());

        tr = t.addTableRow();
        tr.addHeaderCell("$#wf.results.confState#$");
        tr.addCell(we.getState().toString());

        if (we.getWorkflow() != null) {
            tr = t.addTableRow();
            tr.addHeaderCell("$#wf.results.multiplicity#$");
            int multiplicity = we.getWorkflow().getMultiplicity();
            // A multiplicity of zero or less is shown as unlimited; for example 0 gives the
            // unlimited label and 3 gives "3".
            tr.addCell(multiplicity <= 0 ? "$#wf.results.multiplicity.unlimited#$" : Integer.toString(multiplicity));
        }

        tr = t.addTableRow();
        tr.addHeaderCell("$#wf.results.wfRole#$");
        // Falls back to the undefined label both when no workflow is loaded and when the workflow
        // has no role.
        String role = "$#wf.results.role.undefined#$";
        IEwfExecutionWorkflow wf;
        if ((wf = we.getWorkflow()) != null && wf.getRole() != null) {
            role = wf.getRole();
        }
        tr.addCell(role);

        // This row reads the workflow without a null check, so it depends on an entry in the OK
        // state having a loaded workflow.
        if (WorkflowState.OK.equals(we.getState())) {
            tr = t.addTableRow();
            tr.addHeaderCell("$#wf.results.wfContinueOnFailure#$");
            tr.addCell(we.getWorkflow().continueOnFailure() ? "$#wf.generic.yes#$" : "$#wf.generic.no#$");
        }

        tr = t.addTableRow();
        tr.addHeaderCell("$#wf.results.validationMessages#$");
        ModelMessages msgs = we.getMessages();
        if (msgs.size() > 0) {
            renderMessages(tr.addCell().getContainer(), msgs.getMessages(), resources);

        } else {
            tr.addCell("$#wf.results.noMessages#$");
        }

        inner.getContainer().add(t);
        if (WorkflowState.OK.equals(we.getState())) {
            inner.getContainer().add(new LineBreak());
            // The tasks page sits beside this one, hence the step up from basePath before adding
            // "tasks".
            String to = WebConsoleUtils.makeEscapedPath(basePath + "../", "tasks");
            Link lnk = new Link(to);
            lnk.setLabel("$#wf.results.tasksLink#$");
            inner.getContainer().add(lnk);
        }
    }

    /**
     * Number of history rows per page, taken from the EWFHistoryPageRows system parameter; it
     * drives the offsets, the page count and whether paging links appear.
     */
    public static final int PSIZE = EwfSystemTools.getIntegerSystemParameter("EWFHistoryPageRows", 20, 10, 1000);

    /**
     * One page of finished instances plus the total count and the page number actually used. The
     * id set lets doRenderDoGet drop running executions already listed on this page.
     */
    private static class FinishedResult {
        private final List<IStateStorage> instances = new ArrayList<>();
        private final Set<String> ids = new HashSet<>();
        private final int totalCount;
        private final int page;

        private FinishedResult(int totalCount, int page) {
            this.totalCount = totalCount;
            this.page = page;
        }

        public void add(IStateStorage instance) {
            instances.add(instance);
            ids.add(instance.getId());
        }
    }

    /**
     * Counts the finished instances of a workflow and loads only the requested page of them. The
     * page parameter defaults to 1 and is never below 1; a page past the end is moved to the last
     * page.
     */
    private static FinishedResult getFinishedInstances(String wfId, WorkflowServerComponentInstance component, IWebRequest request){
        WorkflowRuntimeInstanceRegistry registry = component.getRunRegistry();
        int totalCount = (int) registry.getInstancesOfWorkflowInStateCount(wfId, FINISHED_STATES);
        int page = Math.max(1, getIntParam(request, "page", 1));
        // With no finished instances no query is run, and the result keeps the requested page with
        // an empty list.
        if (totalCount == 0) {
            return new FinishedResult(totalCount, page);
        }

        int offset = (page-1) * PSIZE;
        // Example with PSIZE 20 and 45 instances: page 5 gives offset 80, which is past the end,
        // so page becomes (45+19)/20 = 3 and offset 40. The paging limit below is then min(20, 5)
        // = 5.
        if (offset >= totalCount) {
            page = (totalCount + PSIZE - 1) / PSIZE;
            offset = (page-1) * PSIZE;
        }

        EwfOrderDefinition order = new EwfOrderDefinition(EwfColumnType.STARTED, true);
        EwfPaging paging = new EwfPaging(offset, Math.min(PSIZE, totalCount - offset));
        FinishedResult result = new FinishedResult(totalCount, page);
        // Each stored instance the registry delivers is collected through the add callback, which
        // also records its id.
        registry.getInstancesOfWorkflowInStates(result::add, wfId, FINISHED_STATES, order, paging);
        return result;
    }

    /**
     * Adds the history section. The title shows the total only when it spans more than one page,
     * and the same paging bar is placed above and below the table.
     */
    private static void showRunHistory(WorkflowServerComponentInstance component, Container c, String basePath,
                                       IWebRequest request, FinishedResult result) {
        int totalCount = result.totalCount;
        Section inner = new Section("$#wf.results.finishedTitle#$" + (totalCount > PSIZE ? " ("+totalCount+")" : ""));
        Container container = inner.getContainer();

        if (totalCount == 0) {
            container.addParagraph("$#wf.results.finished.noInstances#$");
        } else {
            // renderPaging returns null when everything fits on one page, so the Optional leaves
            // the bar out.
            Optional<Div> pagingDiv = Optional.ofNullable(renderPaging(result.page, totalCount, PSIZE));
            pagingDiv.ifPresent(container::add);
            showFinishedInstances(component, result.instances, container, basePath);
            pagingDiv.ifPresent(container::add);
        }
        // The reload button submits the form and so re-renders the page through doRenderDoPost
        // without any of its commands.
        container.add(new FormSubmitButton("reload", "$#wf.generic.refresh#$"));
        c.add(inner);
    }

    /**
     * Reads an integer parameter, returning def when it is missing or is not a valid integer; for
     * example "abc" or an empty value gives def.
     */
    private static int getIntParam(IWebRequest request, String name, int def) {
        String parm = request.getParameter(name);
        if (parm == null) {
            return def;
        }
        try {
            return Integer.parseInt(parm);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Builds a right-aligned bar of page links, or returns null when total fits in one page.
     * Previous and next arrows appear only where such a page exists, and the current page is bold
     * and not clickable.
     */
    private static Div renderPaging(int page, int total, int pageSize) {
        if (total > pageSize) {
            Div div = new Div();
            div.setLocalCssStyle("text-align: right");
            Container pagingCont = div.getContainer();
            if (page > 1) {
                //noinspection unchecked
                setOnclickReplace((AbstractPageElement) pagingCont.add(new StyledText("\u00AB")), "page="+(page-1));
            }
            // Ceiling division; for example 45 rows at 20 per page gives 3 pages.
            int pages = (total + pageSize - 1) / pageSize;
            for (int p : computePages(page, pages)) {
                // The separator goes before every page number except 1, also where computePages
                // skips a range of pages.
                if (p > 1) {
                    pagingCont.addText(" | ");
                }
                StyledText pageLink = pagingCont.add(new StyledText(Integer.toString(p)));
                if (p == page) {
                    pageLink.setLocalCssStyle("font-weight: bold");
                } else {
                    setOnclickReplace(pageLink, "page="+p);
                }
                p++;
            }
            if (page < pages) {
                //noinspection unchecked
                setOnclickReplace((AbstractPageElement) pagingCont.add(new StyledText("\u00BB")), "page="+(page+1));
            }
            return div;
        } else {
            return null;
        }
    }

    /**
     * Chooses which page numbers to show, returned sorted and without duplicates by the TreeSet.
     * Up to 20 pages all are listed; beyond that the set holds the current page, up to five
     * neighbours on each side, round numbers near it, and the first and last page.
     */
    private static Collection<Integer> computePages(int current, int max) {
        Collection<Integer> set = new TreeSet<>();
        if (max <= 20) {
            for (int i=1; i<=max; i++) {
                set.add(i);
            }
        } else {
            set.add(current);
            // Neighbours are kept inside 1..max; for current 2 only page 1 is added below, and for
            // current equal to max none are added above.
            for (int i=1; i<=5; i++) {
                if (i<current) {
                    set.add(current - i);
                }
                if (i<=max-current) {
                    set.add(current + i);
                }
            }
            // For each power of ten d up to max, adds multiples of d below max that lie fewer than
            // 10*d pages from current. Example with max 250 and current 37: 10 through 130 from
            // d=10 and 100 and 200 from d=100; with 1, 32 to 42 and 250 this gives the full list.
            for (int d=10,i; d<=max; d*=10) {
                for (i=d; i<max; i+=d) {
                    if (Math.abs(current - i) < d * 10) {
                        set.add(i);
                    }
                }
            }
            set.add(1);
            set.add(max);
        }

        return set;
    }

    /**
     * Makes an element navigate to a query-only URL such as "?page=3". It resolves against the
     * current path but replaces the whole query string, and location.replace swaps the history
     * entry instead of adding one.
     */
    private static void setOnclickReplace(AbstractPageElement elm, String... parms) {
        StringBuilder q = new StringBuilder();
        for (int i=0; i<parms.length; i++) {
            q.append(i == 0 ? '?' : '&').append(parms[i]);
        }
        elm.setAttribute("inline", "window.location.replace('" + q.toString() + "')");
        elm.setAttribute("style", "cursor: pointer");
        elm.addCssClass("doClick");
    }

    /**
     * Renders the definition page. Launch form, running list and history appear only when the
     * entry is in the OK state and the user has rights; otherwise a problem section explains why.
     */
    public static void doRenderDoGet(Object element, IWebRequest request, Container container,
                                     WorkflowServerComponentInstance component, IMessageResources resources, String basePath) {
        WorkflowEntry wfEntry = (WorkflowEntry) element;
        Section s = new Section(resources.getMessage("wf.results.title", new Object[]{wfEntry.getId()}));
        container.add(s);
        Container c = s.getContainer();
        showSummary(wfEntry, c, resources, basePath);
        Section inner = new Section("");
        c.add(inner);

        // The state check comes first, so an invalid entry reports its state even to a user
        // without rights.
        if (wfEntry.getState() != WorkflowState.OK) {
            inner.setTitle("$#wf.results.wfProblem#$");
            Text t = new Text(resources.getMessage("wf.results.err.invalidState", new Object[]{wfEntry.getState().name()}));
            inner.getContainer().add(t);
        } else if (!component.userHasRights(wfEntry, request)) {
            inner.setTitle("$#wf.results.wfProblem#$");
            Text t = new Text("$#wf.results.err.rights#$");
            container.add(t);
        } else {
            inner.setTitle("$#wf.results.wfLaunching#$");
            renderVariableEdits(wfEntry, inner.getContainer());
            inner.getContainer().add(new FormSubmitButton(CMD_START_NEW_WF, "$#wf.results.startWorkflow#$"));

            String workflowId = wfEntry.getId();
            // Running executions are filtered against the ids on the shown history page, so an
            // instance already listed there as finished is not also listed as running.
            List<IEwfExecution> executions = component.getRunRegistry().getActiveExecutionsOfWorkflow(workflowId);
            FinishedResult result = getFinishedInstances(workflowId, component, request);
            executions = executions.stream()
                    .filter(execution -> !result.ids.contains(execution.getInstanceId()))
                    .collect(Collectors.toList());
            WfRunningStep.showRunningInstances(workflowId, executions, c, resources, basePath);
            showRunHistory(component, c, basePath, request, result);
        }
    }

    public static final String PAGE_LABEL = "$#wf.bcrumb.results#$";
    public static final String PAGE_ID = "results";

    /**
     * Joins host name, address and port as name/address:port, leaving out each part that is null.
     * With only address and port the result starts with "/", and with all three null it is an
     * empty string.
     */
    public static String createHostString(IEwfHostInfo hostInfo) {
        StringBuilder sb = new StringBuilder();
        if (hostInfo.getHostName() != null) {
            sb.append(hostInfo.getHostName());
        }
        if (hostInfo.getHostAddress() != null) {
            sb.append('/').append(hostInfo.getHostAddress());
        }
        if (hostInfo.getHostPort() != null) {
            sb.append(':').append(hostInfo.getHostPort());
        }
        return sb.toString();
    }

    /**
     * Adds one row per input variable of the workflow: the name, an empty text field named
     * vars.<name>, and the first line of the variable's comment. Nothing is added when the
     * workflow defines no input variables; the workflow must be loaded, which doRenderDoGet
     * ensures by calling this only for entries in the OK state.
     */
    private static void renderVariableEdits(WorkflowEntry entry, Container c) {
        EwfVariables.EwfInputVariable[] vars = entry.getWorkflow().getInputVariableDefinitions();
        if (vars != null && vars.length > 0) {
            c.addParagraph("$#wf.results.variables.desc#$");
            Table t = c.addTable();
            Table.TableRow tr = null;
            for (EwfVariables.EwfInputVariable var : vars) {
                tr = t.addTableRow();
                tr.addHeaderCell().getContainer().addText(var.getName());
                Container tc = tr.addCell().getContainer();
                FormTextField textField = new FormTextField(VAR_PREFIX + var.getName(), "");
                textField.setLocalCssStyle("margin-right: 0px");
                tc.add(textField);
                String comment = trimmComment(var.doGetComment());
                Table.TableCell commentCell = tr.addCell();
                commentCell.setLocalCssStyle("width: 100%");
                // A variable without a comment gets an empty cell instead of a null text.
                commentCell.getContainer().addText(StringUtil.nvl(comment, ""));
            }
            c.add(new LineBreak());
        }
    }

    /**
     * Cuts the comment at its first line break and appends "..."; for example "Target region\nUsed
     * for routing" gives "Target region...". A single-line comment is returned unchanged, and null
     * stays null.
     */
    private static String trimmComment(String comment) {
        if (comment == null) {
            return null;
        }

        int index = comment.indexOf('\n');
        if (index != -1) {
            comment = comment.substring(0, index) + "...";
        }
        return comment;
    }

    /**
     * Supplies the history grid's rows from a copy of the stored instances. The iterator is
     * created once in the constructor, so createRows yields the rows on the first call only and
     * nothing after that.
     */
    private static class RuntimeWorkflowsProvider implements IRowProvider {
        private final String basePath;
        private final Iterator<IStateStorage> iterator;
        private final WorkflowServerComponentInstance component;

        private RuntimeWorkflowsProvider(WorkflowServerComponentInstance component, List<IStateStorage> instances, String basePath) {
            AssertUtil.assertNotNull(instances, "cannot iterate over empty instances set");
            List<IStateStorage> newList = new ArrayList<>(instances);
            this.component = component;
            this.basePath = basePath;
            iterator = newList.iterator();
        }

        @Override
        public void createRows(IRowCreator creator) {
            while (iterator.hasNext()) {
                IStateStorage instance = iterator.next();
                WorkflowPersistModel model = instance.loadModel();
                // Instances whose stored model is marked removed produce no row, so the grid can
                // show fewer rows than the page size.
                if (model.isRemoved()) {
                    continue;
                }
                Link l = new Link();
                l.setLabel(instance.getId());
                l.setLinkTo(WebConsoleUtils.makeEscapedPath(basePath, instance.getId()));
                EwfExecutionStatus status = model.getState();
                boolean forcedResume = model.isForcedResume();

                Text dStart, dStop, dWorkflow, finalStateText;
                IRenderable renderable = new Text("");

                String sRawResumed = model.getResumedId();
                // The resumed-id cell links to the instance when the registry still has it, shows
                // plain text when it does not, and stays empty when the instance resumed nothing.
                if (sRawResumed != null) {
                    EwfWorkflowRuntimeInstance resInst =
                            component.getRunRegistry().getInstance(sRawResumed);
                    if (resInst != null) {
                        renderable = new Link();
                        ((Link) renderable).setLabel(sRawResumed);
                        ((Link) renderable).setLinkTo(WebConsoleUtils.makeEscapedPath(basePath, sRawResumed));
                    } else {
                        renderable = new Text(sRawResumed);
                    }
                }
                dStart = new Text(WebConsoleUtils.safeFormatDate(model.getStarted(), ""));
                dStop = new Text(WebConsoleUtils.safeFormatDate(model.getStopped(), ""));
                dWorkflow = new Text(instance.getWorkflowId());
                Boolean finalState = model.getFinalState();
                // The final state has three values: null is shown as not available, otherwise as
                // true or false.
                if (finalState == null) {
                    finalStateText = new Text("$#wf.generic.na#$");
                } else {
                    finalStateText = new Text(finalState ? "$#wf.generic.true#$" : "$#wf.generic.false#$");
                }
                // Cells are added in the same order as the header in showFinishedInstances; a
                // column added or moved in one place must match the other.
                Table.TableRow tr = creator.createRow();
                tr.addCell().getContainer().add(l);
                tr.addCell().getContainer().add(dStart);
                tr.addCell().getContainer().add(dStop);
                tr.addCell().getContainer().add(dWorkflow);
                tr.addCell().getContainer().add(renderable);
                tr.addCell().getContainer().add(new Text(forcedResume ? "$#wf.generic.yes#$" : "$#wf.generic.no#$"));
                tr.addCell().getContainer().add(new Text(status.name()));
                tr.addCell().getContainer().add(finalStateText);
                Container aContainer = tr.addCell().getContainer();
                // Button action ids are the prefix plus the model id, which doRenderDoPost parses
                // back with locateResumeId to call resumeWorkflowInstance.
                if (model.isResumable()) {
                    aContainer.add(new FormSubmitButton(CMD_RESUME_PREFIX + model.getId(), "$#wf.generic.resume#$"));
                    aContainer.add(new FormSubmitButton(CMD_FORCED_RESUME_PREFIX + model.getId(), "$#wf.generic.forcedResume#$"));
                }
                tr.addCell().getContainer().add(new Text(StringUtil.nvl(EwfWorkflowTools.getUserName(model.getWfVariables()), "")));
                // The host column is built from the stored model through StoredEwfHostInfo and
                // formatted by createHostString.
                tr.addCell().getContainer().add(new Text(WfResultsStep.createHostString(new StoredEwfHostInfo(model))));
            }
        }
    }

    /**
     * Builds the history grid with eleven header columns and a row provider that fills the
     * matching cells for each finished instance that has not been removed.
     */
    private static void showFinishedInstances(WorkflowServerComponentInstance component, List<IStateStorage> instances, Container parent, String basePath) {
        Grid g = new Grid();
        Table.TableHeader th = g.addTableHeader();
        th.addCell("$#wf.results.instanceID#$");
        th.addCell("$#wf.results.startedAt#$");
        th.addCell("$#wf.results.finishedAt#$");
        th.addCell("$#wf.results.wfId#$");
        th.addCell("$#wf.results.resumesId#$");
        th.addCell("$#wf.results.forcedResume#$");
        th.addCell("$#wf.results.runResult#$");
        th.addCell("$#wf.results.finalState#$");
        th.addCell("$#wf.results.actions#$");
        th.addCell("$#wf.results.userName#$");
        th.addCell("$#wf.results.host#$");
        g.setRowPresenter(new HeaderRowPresenter());
        g.setRowProvider(new RuntimeWorkflowsProvider(component, instances, basePath));
        parent.add(g);
    }
}
