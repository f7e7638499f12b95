/*
 * Builds the scheduler console step. GET lists every job of the component, sorted by schedule ID,
 * in a grid with a filter row and paging, then adds Refresh and Reload buttons. POST binds the
 * request parameters into a JobFilterBean, runs a reload or enable/disable command, and then
 * renders the same list with that bean, so filters and the page survive each post. Subclasses
 * choose the columns by implementing the populate* hooks, usually by calling the addDefault*
 * helpers once per Cell in the same order for header, filter row and data rows. A job selected
 * through getCollectionObject is shown by doGetItem with its details and execution history.
 */
package com.garnolor.adt.scheduler.console;

import com.garnolor.adt.scheduler.AbstractJobInfo;
import com.garnolor.adt.scheduler.job.RunResultInfo;
import com.garnolor.adt.scheduler.job.handler.IJobPresentationHandler;
import com.garnolor.adt.scheduler.job.handler.JobPresentationHandlersFactory;
import com.garnolor.adt.scheduler.server.AbstractSchedulerServerComponentInstance;
import com.garnolor.adt.web.filters.AbstractComboFilter;
import com.garnolor.adt.web.filters.AbstractTextFilter;
import com.garnolor.adt.web.filters.IEntryFilter;
import com.garnolor.adt.web.filters.paging.FormBasedPager;
import com.garnolor.adt.web.filters.paging.IEntryPresenter;
import com.garnolor.adt.web.filters.paging.PagingValueFilterProcessor;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.HierarchicalCollectionPageStepBase;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.FormCombo;
import com.garnolor.dqc.web.page.elements.FormSubmitButton;
import com.garnolor.dqc.web.page.elements.FormTextField;
import com.garnolor.dqc.web.page.elements.HtmlCode;
import com.garnolor.dqc.web.page.elements.Link;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;
import com.garnolor.dqc.web.page.elements.Text;
import com.garnolor.dqc.web.page.elements.grid.Grid;
import com.garnolor.dqc.web.utils.WebUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Simple scheduler console page.
 */
public abstract class AbstractWfSchedulesStep<C extends AbstractSchedulerServerComponentInstance<?, J>, J extends AbstractJobInfo<?>> extends
        HierarchicalCollectionPageStepBase {

    /**
     * Submit-button name that applies the filters; doPost resets the page to 1 when it is pressed.
     */
    private static final String CMD_FILTER = "cmd_filter";

    /**
     * Submit-button name that clears the filters; doPost skips parameter binding for it, so the
     * bean keeps its defaults.
     */
    private static final String CMD_CLEAR_FILTERS = "cmd_clear_filter";

    /**
     * Prefix of enable/disable button names, built by addStateChangeAction as prefix + ENABLE or
     * DISABLE + "-" + schedule ID and split again by parseCmdParams.
     */
    private static final String ENBLMT_PREFIX = "enablement-";

    /**
     * processActions has no branch for this command, so a refresh post only re-renders the list
     * with the posted filters.
     */
    private static final String CMD_REFRESH = "refresh";

    /**
     * Handled by processReload, which asks the component to reload its jobs before the list is
     * rendered.
     */
    private static final String CMD_RELOAD = "reload";

    /**
     * Component whose jobs are listed, reloaded and switched on or off; set once by the
     * constructor.
     */
    protected final C component;

    public AbstractWfSchedulesStep(final C component) {
        this.component = component;
    }

    /**
     * Enables/disables job
     */
    public enum JobEnablement {
        /**
         * Constant names go into button names and are read back with valueOf, so renaming one
         * changes which posted commands are accepted.
         */
        ENABLE, DISABLE;
    }

    /**
     * Table cell
     */
    protected enum Cell {
        /**
         * Column identifiers for the addDefault* helpers; column order comes from the order in
         * which subclasses call them, not from this declaration.
         */
        Id, Target, State, LastExecuted, Description, Actions;
    }

    /**
     * Possible state of a job
     */
    public static enum JobState {
        /**
         * Each constant holds a message key, used both for the state column text and for the
         * filter combo labels.
         */
        ENABLED("sch.filter.state.enabled"), DISABLED("sch.filter.state.disabled"), ERROR("sch.filter.state.error");

        private final String label;

        JobState(final String label) {
            this.label = label;
        }

        public String getLabelKey() {
            return label;
        }
    }

    /**
     * Adds one table row per execution with the formatted date, the state name, handler-rendered
     * target-instance content and the description. The handler is looked up again for each row
     * from the same job config.
     */
    private void listExecutions(final J ji, final RunResultInfo[] ri, final Container c, final IWebRequest request) {
        Table tbl = new Table();
        c.add(tbl);

        Table.TableHeader hdr = tbl.addTableHeader();
        hdr.addCell("$#sch.exec.history.date#$");
        hdr.addCell("$#sch.exec.history.state#$");
        hdr.addCell("$#sch.exec.history.actionid#$");
        hdr.addCell("$#sch.exec.history.details#$");

        for (RunResultInfo info : ri) {
            Table.TableRow tr = tbl.addTableRow();
            tr.addCell(DateUtil.formatUsDate(info.getDate()));
            tr.addCell(info.getState().name());

            IJobPresentationHandler handler = JobPresentationHandlersFactory.getJobPresentationHandler(ji.getJobConfig());

            // The cell is added before the handler check, so every row has four cells even when no
            // handler exists.
            Container ctr = tr.addCell().getContainer();
            
            if (handler != null) {
                handler.createTargetInstanceLinkContent(ctr, ji.getJobConfig(), info, request);
            }

            tr.addCell(info.getDescription());
        }
    }

    /**
     * Creates text to be used for title of job list.
     * 
     * @param res
     *            resources
     * @return title text
     */
    protected abstract String getJobListSectionTitle(IMessageResources res);

    /**
     * Requires a job object, as returned by getCollectionObject. The details section appears only
     * when a presentation handler exists for the job's config; the execution section is always
     * added.
     */
    @Override
    public void doGetItem(final Object element, final IWebRequest request, final Container container, final IMessageResources res) {
        if (!(element instanceof AbstractJobInfo<?>)) {
            throw new IllegalStateException("Invalid object type, 'AbstractJobInfo' expected");
        }

        // Unchecked cast: the instanceof test above only proves AbstractJobInfo, not the concrete
        // type J.
        @SuppressWarnings("unchecked")
        final J ji = (J) element;
        final IJobPresentationHandler handler = JobPresentationHandlersFactory.getJobPresentationHandler(ji.getJobConfig());

        if (handler != null) {
            Section sDetails = new Section("$#sch.job.detail.title#$");
            container.add(sDetails);
            handler.createTargetDetailContent(sDetails.getContainer(), ji.getJobConfig(), request);
        }

        Section sExec = new Section("$#sch.exec.title#$");
        container.add(sExec);

        final RunResultInfo ri[] = ji.readExecutions();
        // A null or empty history shows a message instead of an empty table.
        if (ri == null || ri.length == 0) {
            sExec.getContainer().addText("$#sch.exec.history.noexecutions#$");
        } else {
            listExecutions(ji, ri, sExec.getContainer(), request);
        }
    }

    @Override
    public Object getCollectionObject(final Object parentObject, final String id) {
        // The parent must be the scheduler component; the id is the path segment from the Id
        // column link "./<scheduleId>/", which is looked up as a schedule ID.
        if (!(parentObject instanceof AbstractSchedulerServerComponentInstance<?, ?>)) {
            throw new IllegalStateException("Invalid parent type, AbstractSchedulerServerComponentInstance expected");
        }

        final AbstractSchedulerServerComponentInstance<?, ?> comp = (AbstractSchedulerServerComponentInstance<?, ?>) parentObject;
        return comp.getJobById(id);
    }

    /**
     * This method creates a bean for filtering.
     * 
     * @return new filter bean
     */
    protected JobFilterBean createJobFilterBean() {
        // doGet and doPost both get a fresh bean from this hook, so a subclass can return a bean
        // with extra properties for its own filters.
        return new JobFilterBean();
    }

    /**
     * This method creates a job list filters on job list.
     * 
     * @param g
     *            grid where job are listed
     * @param filterBean
     *            filters database
     * @param jep
     *            job list renderer
     * @return paging processor with the created filters
     */
    protected PagingValueFilterProcessor<J> renderJobListFilters(Grid g, JobFilterBean filterBean, IEntryPresenter<J> jep) {
        // The filter row is added right after the header and before any job rows, so it stays
        // above the listed jobs.
        final Table.TableRow tr = g.addTableRow();
        List<IEntryFilter<J>> filters = new ArrayList<IEntryFilter<J>>();

        tr.addCssClass("filterRow");

        // Cells added here must line up with the header cells, and each filter registered in the
        // list takes part in processing.
        populateJobListFilterCells(tr, filterBean, filters);

        // A non-numeric or null page value makes Integer.valueOf throw NumberFormatException, so
        // the page stays 1; for example "abc" gives page 1, while "0" or "-2" pass through
        // unchanged.
        int currentPage = 1;
        try {
            currentPage = Integer.valueOf(filterBean.getPage());
        } catch (NumberFormatException ex) {
            // invalid page number, stay on the first page
        }

        // The last argument is fixed at 20 here, so a subclass can change it only by overriding
        // this method.
        return new PagingValueFilterProcessor<J>(filters, jep, currentPage, 20);
    }

    /**
     * This method populates filter row by table cells and registers the filters.
     * 
     * @param tr
     * @param filterBean
     * @param filters
     */
    protected abstract void populateJobListFilterCells(final Table.TableRow tr, JobFilterBean filterBean, List<IEntryFilter<J>> filters);

    /**
     * This method adds table cells depending on specified columns.
     * 
     * @param cell
     * @param tr
     * @param filterBean
     * @param filters
     */
    protected void addDefaultJobListFilterCell(Cell cell, final Table.TableRow tr, JobFilterBean filterBean, List<IEntryFilter<J>> filters) {
        // Id adds a text field named "jobId" and State adds a combo named "jobState". Both names
        // match JobFilterBean properties, so parametersToSimpleBean fills them on the next post.
        // Actions adds the filter buttons, and every other column gets an empty cell with no
        // filter.
        switch (cell) {
        case Id: {
            Table.TableCell tc = tr.addCell();
            // nvl shows an empty field instead of "null" when no job ID filter is set.
            tc.getContainer().add(new FormTextField("jobId", StringUtil.nvl(filterBean.getJobId(), "")));
            JobIdFilter<J> filter = new JobIdFilter<J>(filterBean);
            filters.add(filter);
            break;
        }
        case State: {
            Table.TableCell tc = tr.addCell();
            JobStateFilter<J> stateFilter = new JobStateFilter<J>(filterBean);
            FormCombo fc = new FormCombo("jobState");
            tc.getContainer().add(fc);
            stateFilter.setupCombo(fc);
            filters.add(stateFilter);
            break;
        }
        case Actions: {
            Table.TableCell tc = tr.addCell();
            tc.getContainer().add(new FormSubmitButton(CMD_FILTER, "$#wf.filter.btn.filter#$"));
            tc.getContainer().add(new FormSubmitButton(CMD_CLEAR_FILTERS, "$#wf.filter.btn.clearFilters#$"));
            break;
        }
        default: {
            tr.addCell();
            break;
        }
        }
    }

    /**
     * This method render job list.
     * 
     * @param request
     * @param container
     * @param allJobs
     * @param res
     * @param filter
     */
    protected void renderJobList(final IWebRequest request, final Container container, final J[] allJobs, final IMessageResources res,
            final JobFilterBean filter) {
        // The section title comes from the subclass. The header row, filter row, job rows and
        // pager are rendered in that order.
        final Section s = new Section(getJobListSectionTitle(res));
        container.add(s);

        final Grid g = new Grid();
        s.getContainer().add(g);

        final Table.TableHeader header = g.addTableHeader();
        populateJobListHeaderCells(header);

        // Each presented entry becomes a row of the same grid g, so job rows follow the header and
        // filter rows.
        IEntryPresenter<J> jep = new IEntryPresenter<J>() {
            @Override
            public void presentEntry(J entry) {
                renderJobListRow(entry, g, request, res);
            }
        };

        PagingValueFilterProcessor<J> processor = renderJobListFilters(g, filter, jep);
        // Rows are added as a side effect of processing, through the presenter above.
        processor.process(allJobs);

        // Puts the bean's page value on the request under the same name the pager is given below.
        request.setAttribute(JobFilterBean.PAGE_PARAM_NAME, filter.getPage());

        FormBasedPager<J> pb = new FormBasedPager<J>(processor, JobFilterBean.PAGE_PARAM_NAME);
        pb.render(s.getContainer(), res);

    }

    /**
     * This method populate a header of job table by table cells depending on specified columns.
     * 
     * @param header
     */
    protected abstract void populateJobListHeaderCells(final Table.TableHeader header);

    /**
     * This method adds table cells depending on specified columns.
     * 
     * @param cell
     * @param header
     */
    protected void addDefaultJobListHeaderCell(Cell cell, final Table.TableHeader header) {
        // A null cell, or one with no label, falls through to an empty header cell, which keeps
        // the column count.
        if (cell != null) {
            switch (cell) {
            case Id:
                header.addCell("$#sch.scheduling.jobId#$");
                return;
            case State:
                header.addCell("$#sch.scheduling.status#$");
                return;
            case Actions:
                header.addCell("$#sch.scheduling.actions#$");
                return;
            case Target:
                header.addCell("$#sch.scheduling.jobTarget#$");
                return;
            case LastExecuted:
                header.addCell("$#sch.scheduling.lastexec#$");
                return;
            case Description:
                header.addCell("$#sch.scheduling.description#$");
                return;
            default:
                break;

            }
        }

        // Reached only when no case returned above.
        header.addCell();
    }

    /**
     * Rows of jobs with errors get the "errorRow" CSS class before the subclass fills the cells.
     */
    protected void renderJobListRow(final J job, final Table table, final IWebRequest request, final IMessageResources res) {
        final Table.TableRow tr = table.addTableRow();

        if (job.hasErrors()) {
            tr.addCssClass("errorRow");
        }

        populateJobListCells(job, tr, request, res);
    }

    /**
     * This method populate a row of job table by cells depending on specified columns.
     * 
     * @param job
     * @param tr
     * @param request
     * @param res
     */
    protected abstract void populateJobListCells(final J job, final Table.TableRow tr, final IWebRequest request, final IMessageResources res);

    /**
     * This method adds table cells depending on specified columns.
     * 
     * @param cell
     * @param job
     * @param tr
     * @param request
     * @param res
     */
    protected void addDefaultJobListCell(Cell cell, final J job, final Table.TableRow tr, final IWebRequest request, final IMessageResources res) {
        // For jobs with errors, Actions adds no cell and Description spans two columns, so when
        // both columns are used the total column count stays the same. Target and LastExecuted get
        // empty cells. A null cell makes either switch throw NullPointerException.
        if (job.hasErrors()) {
            switch (cell) {
            case Id: {
                Table.TableCell tc = tr.addCell();
                // nvl avoids "null" text for a job with no schedule ID.
                tc.setText(StringUtil.nvl(job.getScheduleId(), ""));
                break;
            }
            case State: {
                Table.TableCell tc = tr.addCell();
                tc.setText(res.getMessage(JobState.ERROR.getLabelKey()));
                break;
            }
            case Actions: {
                break;
            }
            case Description: {
                final Table.TableCell tc = tr.addCell();
                tc.setAttribute("colspan", "2");
                renderProblemMessages(job, tc.getContainer());
                break;
            }
            default:
                tr.addCell();
                break;
            }
        } else {
            switch (cell) {
            case Id: {
                Container container = tr.addCell().getContainer();

                Link schLink = container.addLink();
                schLink.setLabel(job.getScheduleId());
                // The link is relative to the current page; getCollectionObject resolves the path
                // segment back to the job.
                schLink.setLinkTo("./" + job.getScheduleId() + "/");
                break;
            }
            case State: {
                // Error jobs never reach this branch, so only enabled or disabled is shown here.
                String key = job.isEnabled() ? JobState.ENABLED.getLabelKey() : JobState.DISABLED.getLabelKey();
                tr.addCell(res.getMessage(key));
                break;
            }
            case Actions: {
                Container container = tr.addCell().getContainer();
                renderJobListActions(job, container, request, res);
                break;
            }
            case Target: {
                Container container = tr.addCell().getContainer();
                
                final IJobPresentationHandler handler = JobPresentationHandlersFactory.getJobPresentationHandler(job.getJobConfig());
                
                if (handler != null) {
                    handler.createTargetLinkContent(container, job.getJobConfig(), request);
                }
                break;
            }
            case LastExecuted: {
                tr.addCell(DateUtil.formatUsDate(job.getLastRunDate()));
                break;
            }
            case Description: {
                tr.addCell(job.getDescription());
                break;
            }
            }
        }
    }

    

    /**
     * This method render list of action in job list page.
     * 
     * @param job
     * @param container
     * @param request
     * @param res
     */
    protected void renderJobListActions(final J job, final Container container, final IWebRequest request, final IMessageResources res) {
        // By default only the enable/disable button is offered; override to add more actions.
        addStateChangeAction(container, job, request, res);
    }

    /**
     * Sorts by plain String order, which is case-sensitive and not numeric ("job10" comes before
     * "job2"); a null schedule ID throws NullPointerException.
     */
    private static class JobsComparator implements Comparator<AbstractJobInfo<?>> {

        /**
         * Stateless, so one shared instance serves every sort.
         */
        private static final JobsComparator INSTANCE = new JobsComparator();

        public int compare(final AbstractJobInfo<?> o1, final AbstractJobInfo<?> o2) {
            return o1.getScheduleId().compareTo(o2.getScheduleId());
        }

    }

    /**
     * Filter by job ID
     * 
     * @param <J>
     */
    private static class JobIdFilter<J extends AbstractJobInfo<?>> extends AbstractTextFilter<J> {
        /**
         * The filter text is taken from the bean once, when the filter is built.
         */
        public JobIdFilter(JobFilterBean bean) {
            super(bean.getJobId());
        }

        @Override
        public String extractFilterValue(J job) {
            // Jobs are matched on their schedule ID.
            return job.getScheduleId();
        }

    }

    /**
     * Filter by state
     * 
     * @param <J>
     */
    private static class JobStateFilter<J extends AbstractJobInfo<?>> extends AbstractComboFilter<J, JobState[]> {
        /**
         * Combo value meaning "no state restriction"; it is also the bean's default, so an
         * unfiltered GET lists every state.
         */
        public static final String ALL_STATES = "ALL_STATES";

        private JobStateFilter(JobFilterBean bean) {
            // Options come from every JobState, the current selection from the bean, and
            // ALL_STATES is the value that disables the filter.
            super(JobState.values(), bean.getJobState(), ALL_STATES);
        }

        /**
         * Options and jobs are both mapped through this prefix, so they compare equal; for example
         * ENABLED becomes "V_ENABLED".
         */
        private String makeValue(JobState state) {
            return "V_" + state.name();
        }

        @Override
        protected String adaptToComboValue(J entry) {
            // Errors take precedence: a job with errors counts as ERROR even if enabled, which
            // matches the state column text.
            if (entry.hasErrors()) {
                return makeValue(JobState.ERROR);
            } else {
                return makeValue(entry.isEnabled() ? JobState.ENABLED : JobState.DISABLED);
            }

        }

        @Override
        protected ComboItem[] collectItems(JobState[] input) {
            List<ComboItem> list = new ArrayList<ComboItem>();
            // The "all states" item comes first, followed by one item per state in enum order.
            list.add(new ComboItem("$#sch.filter.state.allStates#$", ALL_STATES));

            for (JobState state : input) {
                // The label key is wrapped in the same $#...#$ markers used by the other labels
                // here.
                list.add(new ComboItem("$#" + state.getLabelKey() + "#$", makeValue(state)));
            }

            return list.toArray(new ComboItem[list.size()]);
        }
    }

    /**
     * Job list filter bean
     */
    public static class JobFilterBean {
        /**
         * Name of the page request parameter, which is also the bean property that parameter
         * binding fills.
         */
        public static final String PAGE_PARAM_NAME = "page";

        /**
         * Properties are filled by name from request parameters ("jobId", "jobState", "page") and
         * must match the form field names used in the filter row.
         */
        private String jobId;
        /**
         * Default is the unfiltered state value.
         */
        private String jobState = JobStateFilter.ALL_STATES;
        /**
         * Default is page 1, stored as text like the posted parameter.
         */
        private String page = Integer.toString(1);

        public String getPage() {
            return page;
        }

        public void setPage(String page) {
            this.page = page;
        }

        public String getJobId() {
            return jobId;
        }

        public void setJobId(String jobId) {
            this.jobId = jobId;
        }

        public String getJobState() {
            return jobState;
        }

        public void setJobState(String jobState) {
            this.jobState = jobState;
        }
    }

    /**
     * Renders error messages of a job, separated by line breaks.
     * 
     * @param job
     * @param container
     */
    protected void renderProblemMessages(final J job, final Container container) {
        // A null error array renders nothing.
        final String[] errs = job.getErrors();

        if (errs != null) {
            boolean first = true;
            final HtmlCode separator = new HtmlCode("<br/>");

            // Null messages are skipped, and the separator goes only between printed messages; for
            // example ["a", null, "b"] renders a<br/>b.
            for (String s : errs) {
                if (s != null) {
                    if (!first) {
                        container.add(separator);
                    }

                    container.add(new Text(s));
                    first = false;
                }
            }
        }
    }

    /**
     * Returns text that is shown if no jobs are found.
     * 
     * @param res
     *            resource
     * @return text
     */
    protected abstract String getNoJobsText(final IMessageResources res);

    private void doRenderDoGet(final Object element, final IWebRequest request, final Container container, final IMessageResources res,
            final JobFilterBean filter) {
        // Both GET and POST render through here. The array is sorted in place before listing, and
        // the two buttons are added whether or not jobs exist.
        final J[] allJobs = component.getAllJobs();

        if (allJobs != null && allJobs.length > 0) {
            Arrays.sort(allJobs, JobsComparator.INSTANCE);
            renderJobList(request, container, allJobs, res, filter);
        } else {
            container.addText(getNoJobsText(res));
        }

        final Container c1 = container;

        c1.add(new FormSubmitButton(CMD_REFRESH, "$#sch.btn.refresh#$"));
        c1.add(new FormSubmitButton(CMD_RELOAD, "$#sch.btn.reload#$"));
    }

    @Override
    public void doGet(final Object element, final IWebRequest request, final Container container, final IMessageResources res) {
        // GET always uses a default bean: no ID filter, all states, page 1.
        doRenderDoGet(element, request, container, res, createJobFilterBean());
    }

    /**
     * Process reload action
     * 
     * @param actionId
     *            command ID
     * @param request
     *            request
     * @param container
     *            container with UI
     * @param resources
     *            messages
     * @return true if processed
     */
    protected boolean processReload(final String actionId, final IWebRequest request, final Container container, final IMessageResources resources) {
        // Returns false for any other command; processActions does not use the result.
        if (!CMD_RELOAD.equals(actionId)) {
            return false;
        }

        component.reloadJobs();
        return true;
    }

    /**
     * Adds components that will enable/disable job
     * 
     * @param container
     *            container with UI
     * @param job
     *            job to be modified
     * @param request
     *            request
     * @param res
     *            resources
     */
    protected void addStateChangeAction(final Container container, final J job, final IWebRequest request, final IMessageResources res) {
        // The button name carries the opposite action; for example, an enabled job "nightly" gets
        // "enablement-DISABLE-nightly".
        String action = null;
        String label = null;

        if (job.isEnabled()) {
            action = JobEnablement.DISABLE.name();
            label = res.getMessage("sch.disable");
        } else {
            action = JobEnablement.ENABLE.name();
            label = res.getMessage("sch.enable");
        }

        container.add(new FormSubmitButton(ENBLMT_PREFIX + action + "-" + job.getScheduleId(), label));
    }

    /**
     * Parses input command
     * 
     * @param prefix
     *            action prefix
     * @param input
     *            input command
     * @return array of two elements: [command] and [modifiedJobId]
     */
    private String[] parseCmdParams(final String prefix, final String input) {
        // Splits at the first hyphen after the prefix: "enablement-ENABLE-a-b" gives value
        // "ENABLE-a-b", pos 6, command "ENABLE" and id "a-b", so IDs may contain hyphens but the
        // command may not. No hyphen throws IllegalStateException.
        final String value = input.substring(prefix.length());
        int pos = value.indexOf('-');
        if (pos == -1) {
            throw new IllegalStateException("Illegal enablement command '" + value + "'");
        }

        final String cmd = value.substring(0, pos);
        final String id = value.substring(pos + 1);

        return new String[] { cmd, id };
    }

    /**
     * Processes enablement actions
     * 
     * @param actionId
     *            command ID
     * @param request
     *            request
     * @param container
     *            container with UI
     * @param resources
     *            messages
     * @return true if processed
     */
    private boolean processEnablement(final String actionId, final IWebRequest request, final Container container, final IMessageResources resources) {
        if (actionId != null && actionId.startsWith(ENBLMT_PREFIX)) {
            final String[] values = parseCmdParams(ENBLMT_PREFIX, actionId);
            // valueOf throws IllegalArgumentException for any text other than ENABLE or DISABLE,
            // so only those two values reach the comparison.
            component.setJobState(values[1], JobEnablement.valueOf(values[0]) == JobEnablement.ENABLE);
            return true;
        }
        return false;
    }

    @Override
    public void doPost(final Object element, final IWebRequest request, final String actionId, final Container container, final IMessageResources res)
            throws IOException {
        // Order: bind the filters, run the command, then render with the bound bean, so the list
        // shows the result of the command with the user's filters.
        JobFilterBean bean = createJobFilterBean();

        try {
            // Clearing skips binding, so the bean keeps its defaults, including page 1.
            if (!CMD_CLEAR_FILTERS.equals(actionId)) {
                WebUtils.parametersToSimpleBean(request.getParameters(), bean);
            }
            
            if (CMD_FILTER.equals(actionId)) {
                // Applying a filter always restarts at the first page.
                bean.setPage("1");
            }
        } catch (ReflectionException e) {
            // Binding failures are rethrown unchecked because doPost declares only IOException.
            throw new WrappingRuntimeException(e);
        }

        // Commands run before rendering, so a reload or state change already shows in the list.
        processActions(actionId, request, container, res);

        doRenderDoGet(element, request, container, res, bean);
    }

    /**
     * Handles action based on input action ID
     * 
     * @param actionId
     *            action ID
     * @param request
     *            request
     * @param container
     *            container with UI
     * @param resources
     *            messages
     */
    protected void processActions(final String actionId, final IWebRequest request, final Container container, final IMessageResources resources) {
        // Both checks run for every post, but "reload" does not start with the enablement prefix,
        // so at most one of them acts.
        processReload(actionId, request, container, resources);
        processEnablement(actionId, request, container, resources);
    }

    @Override
    public Object getObject(final Object parentObject) {
        // The parent passes through unchanged after the type check, so the object for this step is
        // the scheduler component itself.
        AssertUtil.assertTrue(parentObject instanceof AbstractSchedulerServerComponentInstance<?, ?>, "Input must be AbstractSchedulerServerComponent, not "
                + parentObject);
        return parentObject;
    }
}
