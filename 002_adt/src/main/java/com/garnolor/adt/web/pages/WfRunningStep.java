/*
 * Renders web console pages for running workflow instances: a list of active executions and a
 * detail page for each instance. doGet fetches active executions from the component's run registry
 * and passes them to showRunningInstances. That grid takes its rows from RunningWorkflowsProvider,
 * which sorts by start date and links each instance by its escaped id; getCollectionObject turns
 * that id back into an instance. doGetItem and doPostItem build a TaskFilterBean, stop the
 * instance if asked, and call displayInstance, which draws the statistics and, unless the
 * configuration changed, a filtered and paged task grid. Tasks flow from GroupTaskIterator through
 * the filters and PagingValueFilterProcessor into TaskPresenter, which adds each task row and
 * possibly a hidden detail row.
 */
package com.garnolor.adt.web.pages;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.core.EwfLinkEvaluation;
import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.adt.core.IEwfExecution;
import com.garnolor.adt.core.IEwfHostInfo;
import com.garnolor.adt.core.IEwfLink;
import com.garnolor.adt.core.IEwfTask;
import com.garnolor.adt.core.IEwfTaskState;
import com.garnolor.adt.internal.core.runtime.EwfWorkflowTools;
import com.garnolor.adt.model.persistence.WorkflowPersistModel;
import com.garnolor.adt.model.workflow.WorkflowEntry;
import com.garnolor.adt.runtime.instance.EwfWorkflowRuntimeInstance;
import com.garnolor.adt.runtime.instance.WorkflowRuntimeInstanceRegistry;
import com.garnolor.adt.utils.StartDateInstanceComparator;
import com.garnolor.adt.utils.TaskIdComparator;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.adt.web.WorkflowServerComponentInstance;
import com.garnolor.adt.web.filters.EwfTaskGroupFilter;
import com.garnolor.adt.web.filters.EwfTaskStateFilter;
import com.garnolor.adt.web.filters.EwfTaskTextFilters;
import com.garnolor.adt.web.filters.IEntryFilter;
import com.garnolor.adt.web.filters.paging.FormBasedPager;
import com.garnolor.adt.web.filters.paging.IEntryPresenter;
import com.garnolor.adt.web.filters.paging.PagingValueFilterProcessor;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.ArrayUtil;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.console.PathElementEscaper;
import com.garnolor.dqc.web.console.WebConsoleUtils;
import com.garnolor.dqc.web.page.HierarchicalCollectionPageStepBase;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.FormCombo;
import com.garnolor.dqc.web.page.elements.FormSubmitButton;
import com.garnolor.dqc.web.page.elements.FormTextField;
import com.garnolor.dqc.web.page.elements.IRenderable;
import com.garnolor.dqc.web.page.elements.LineBreak;
import com.garnolor.dqc.web.page.elements.Link;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;
import com.garnolor.dqc.web.page.elements.Text;
import com.garnolor.dqc.web.page.elements.grid.Grid;
import com.garnolor.dqc.web.page.elements.grid.HeaderRowPresenter;
import com.garnolor.dqc.web.page.elements.grid.IRowCreator;
import com.garnolor.dqc.web.page.elements.grid.IRowProvider;
import com.garnolor.dqc.web.utils.WebUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Provides overview of running workflow instances by delegating most of the calls to the {@link WorkflowRuntimeInstanceRegistry#getActiveExecutionsOfWorkflow(String)}
 * method.
 *
 */
public class WfRunningStep extends HierarchicalCollectionPageStepBase {

	/**
	 * Returned by getLabel when the element is the component instance rather than a single
	 * workflow instance.
	 */
	private static final String PAGE_LABEL = "$#wf.bcrumb.runningWorkflows#$";

	/**
	 * Enables basic refresh of content in this page. {@value}
	 */
	public static final String CMD_RELOAD = "cmd_reload";
	/**
	 * Submit action that makes doPostItem ask the run registry to stop the shown instance before
	 * re-rendering; displayInstance offers its button only while the instance is RUNNING.
	 */
	public static final String CMD_STOP_WF = "cmd_stop_wf";

	/**
	 * Submit actions of the task filter row; every action except clear-filter binds request
	 * parameters into the filter bean.
	 */
	public static final String CMD_FILTER = "cmd_filter";
	public static final String CMD_CLEAR_FILTER = "cmd_clear_filter";

	/**
	 * Class names that TaskPresenter puts on detail links, detail rows, inner sections and the
	 * small tables inside them.
	 */
	private static final String CLS_HIDDEN = "hidden-detail";
	private static final String CLS_INNER_SECTION = "innerSection";
	private static final String CLS_DETAILSTOGGLE = "detailstoggle";
	private static final String CLS_THIN_TABLE = "thin";
	private static final String CLS_NOBORDER = "noborder";
	private static final String CLS_SHADED_ROW = "shadedRow";

	/**
	 * Appended to a toggle link's id to form the id of its detail row, so the two elements can be
	 * matched by id.
	 */
	private static final String DETAIL_ID_SUFFIX = "_detail";
	private static final String ATT_ID = "id";
	/**
	 * Page size given to PagingValueFilterProcessor for the task grid of one instance.
	 */
	private static final int ROWS_PER_PAGE = 20;
	/**
	 * Static counter shared by every rendering; when it is zero it is seeded from Math.random
	 * below 1000, and it is bumped after each detail link so ids stay distinct even when two task
	 * ids sanitise to the same text.
	 */
	private static long linkIdSuffix = 0L;

	/**
	 * Holds the component instance and the workflow registry for all other steps
	 */
	private final WorkflowServerComponentInstance component;

	/**
	 * The component supplies both the run registry, used for listing, stopping and reading status,
	 * and the workflow entries looked up by id.
	 */
	public WfRunningStep(WorkflowServerComponentInstance component) {
		this.component = component;
	}

	/**
	 * Similarly to {@link #doGet} this method lists all the related tasks belonging
	 * to this instance. Renders content filter form above.
	 */
	@Override
	public void doGetItem(Object element, IWebRequest request, Container container, IMessageResources resources) {
		// A fresh filter bean means no filter values have been bound from the request.
		this.doRenderDoGetItem(element, request, container, resources, new WfTasksStep.TaskFilterBean());
	}

	/**
	 * Performs necessary operations on submitted filter form and lists all related tasks
	 * belonging to the workflow instance.
	 */
	@Override
	public void doPostItem(Object element, IWebRequest request, String actionId, Container container,
			IMessageResources res) {
		// Clear-filter skips parameter binding, so the fresh bean renders the grid without filter
		// values; a ReflectionException from binding is ignored and rendering goes on with
		// whatever the bean holds.
		WfTasksStep.TaskFilterBean tfb = new WfTasksStep.TaskFilterBean();
		if (!CMD_CLEAR_FILTER.equals(actionId))
			try {
				WebUtils.parametersToSimpleBean(request.getParameters(),tfb);

			} catch (ReflectionException e) {}

		// The stop request is issued before rendering, so the status row and buttons below read
		// the registry after the stop.
		if (CMD_STOP_WF.equals(actionId)){
			EwfWorkflowRuntimeInstance el = (EwfWorkflowRuntimeInstance) element;
			this.component.getRunRegistry().stopWorkflowInstance(el.getInstanceId());
		}
		this.doRenderDoGetItem(element, request, container, res, tfb);
	}


	/**
	 * The element must be an EwfWorkflowRuntimeInstance, as returned by getCollectionObject, or
	 * the cast throws ClassCastException; its workflow id selects the entry whose definition is
	 * displayed.
	 */
	private void doRenderDoGetItem(Object element, IWebRequest request, Container container, IMessageResources resources,
			WfTasksStep.TaskFilterBean filterBean) {
		EwfWorkflowRuntimeInstance el = (EwfWorkflowRuntimeInstance) element;
		WorkflowEntry we = this.component.getWorkflowEntry(el.getWorkflowId(),false);


		displayInstance(request, el, we, component.getRunRegistry(), container, resources, filterBean);
	}


	/**
	 * A null or empty map renders one placeholder text instead of an empty table; otherwise there
	 * is one row per variable, with the key as header cell and the value's toString as data cell,
	 * in the map's own iteration order.
	 */
	private static void listVariables(Container c, Map<String,VarValue> vars) {
		if (vars==null || vars.isEmpty()) {
			c.addText("$#wf.results.variables.noVariables#$");
			return;
		}
		// add the variable list
		Table tbl = c.addTable();
		vars.forEach((key,value) -> {
			Table.TableRow tr=tbl.addTableRow();
			tr.addHeaderCell(key);
			tr.addCell(value.toString());
		});
	}

	private static void listHostParameters(Container c, IEwfHostInfo hostInfo) {
		// Builds label/value pairs from a flat alternating array; a null port stays null, and any
		// null value is printed as the not-available text.
		Map<String,String> map = ArrayUtil.asMap(new String[] {
				"$#wf.running.tbl.hostName#$",hostInfo.getHostName(),
				"$#wf.running.tbl.hostAddress#$",hostInfo.getHostAddress(),
				"$#wf.running.tbl.hostPort#$",hostInfo.getHostPort()==null ? null : hostInfo.getHostPort().toString()},
				true);

		Table tbl=c.addTable();
		for (Map.Entry<String,String> entry : map.entrySet()) {
			Table.TableRow tr=tbl.addTableRow();
			tr.addHeaderCell(entry.getKey());
			tr.addCell(StringUtil.nvl(entry.getValue(),"$#wf.generic.na#$"));
		}
	}

	/**
	 * Draws a statistics section with one row per fact, then a tasks section with the grid and the
	 * action buttons, all appended to the given container.
	 */
	public static void displayInstance(IWebRequest request, EwfWorkflowRuntimeInstance instance, WorkflowEntry we,
			WorkflowRuntimeInstanceRegistry registry, Container c, IMessageResources resources,
			WfTasksStep.TaskFilterBean filterBean) {
		Section s = new Section("$#wf.running.stats#$");
		c.add(s);
		Container inner = s.getContainer();

		// The status is read once and reused both for the state row and for choosing which buttons
		// appear.
		EwfExecutionStatus execState = registry.getWorkflowInstanceStatus(instance.getInstanceId());

		Table t = new Table();
		inner.add(t);
		t.addCssClass("fillTable");

		Table.TableRow tr = t.addTableRow();
		tr.addHeaderCell("$#wf.running.tbl.instanceID#$");
		tr.addCell(instance.getInstanceId());

		// The execution supplies the start time, user, variables and host here, and the per-task
		// states in displayTasks.
		IEwfExecution execution = registry.getInstanceExecution(instance);

		tr = t.addTableRow();
		tr.addHeaderCell("$#wf.running.tbl.name#$");
		tr.addCell(we.getWorkflow().getName());

		tr = t.addTableRow();
		tr.addHeaderCell("$#wf.running.tbl.wfFile#$");
		tr.addCell(we.getSourcePath());

		tr = t.addTableRow();
		tr.addHeaderCell("$#wf.running.tbl.wfState#$");
		tr.addCell(execState.toString());

		tr = t.addTableRow();
		tr.addHeaderCell("$#wf.running.tbl.wfFinalStateCond#$");
		tr.addCell(StringUtil.nvl(we.getWorkflow().getFinalStateCondition(), "N/A"));

		tr = t.addTableRow();
		tr.addHeaderCell("$#wf.running.tbl.wfStarted#$");
		tr.addCell(WebConsoleUtils.safeFormatDate(execution.getStarted(), ""));

		tr = t.addTableRow();
		tr.addHeaderCell("$#wf.running.tbl.userName#$");
		tr.addCell(StringUtil.nvl(execution.getUserName(), ""));

		tr = t.addTableRow();
		tr.addHeaderCell("$#wf.running.tbl.wfVariables#$");
		// Variables and host details are nested tables placed inside the value cell of their rows.
		listVariables(tr.addCell().getContainer(), execution.getVariables());

		tr = t.addTableRow();
		tr.addHeaderCell("$#wf.running.tbl.host#$");
		listHostParameters(tr.addCell().getContainer(),execution.getHostInfo());

		s = new Section("$#wf.running.tasks#$");
		c.add(s);

		// When the execution reports a changed configuration, the task grid is replaced by a
		// notice text.
		if (execution.isConfigChanged())
			s.setText("$#wf.running.tasksUnavailable#$");
		else
			displayTasks(request, we, s, resources, filterBean, tr, execution);
		// Refresh is offered while RUNNING or STOPPING, but stop only while RUNNING and behind a
		// browser confirm dialog, so an instance already STOPPING gets no stop button.
		if (execState==EwfExecutionStatus.RUNNING || execState==EwfExecutionStatus.STOPPING)
			s.getContainer().add(new FormSubmitButton(CMD_RELOAD, "$#wf.generic.refresh#$"));
		if (execState==EwfExecutionStatus.RUNNING)
		{
			FormSubmitButton stopExecutionButton = new FormSubmitButton(CMD_STOP_WF, "$#wf.running.stopWorkflowExecution#$") ;

			stopExecutionButton.setAttribute("onclick", "return confirm(\"$#wf.running.stopWorkflowExecution.dialog.message#$\")");

			s.getContainer().add(stopExecutionButton);
		}


	}

	/**
	 * The eight header columns set the width the other rows keep: the filter row adds eight cells
	 * and each detail row spans eight.
	 */
	private static void displayTasks(IWebRequest request, WorkflowEntry we, Section s, IMessageResources resources,
			WfTasksStep.TaskFilterBean filterBean, Table.TableRow tr, IEwfExecution execution) {
			Grid g = new Grid();
			s.getContainer().add(g);
			g.addCssClass("fillTable");
			g.setRowPresenter(new HeaderRowPresenter());
			Table.TableHeader th=g.addTableHeader();
			th.addCell("$#wf.running.tbl.taskID#$");
			th.addCell("$#wf.running.tbl.taskName#$");
			th.addCell("$#wf.running.tbl.taskGroup#$");
			th.addCell("$#wf.running.tbl.startedAt#$");
			th.addCell("$#wf.running.tbl.stoppedAt#$");
			th.addCell("$#wf.running.tbl.acceptMode#$").setAttribute("width", "10%");
			th.addCell("$#wf.running.tbl.taskState#$").setAttribute("width", "10%");
			th.addCell("$#wf.running.tbl.details#$");
			// Tasks are walked group by group in task-id order; the same iterator feeds the group
			// filter's combo and the presenter's group column.
			GroupTaskIterator gti = new GroupTaskIterator(we.getWorkflow(),TaskIdComparator.INSTANCE);

			//required to setup filter combos
			List<IEntryFilter<IEwfTask>> taskFilters = new ArrayList<>();
			taskFilters.add(new EwfTaskTextFilters.EwfTaskIdFilter(filterBean.getTaskId()));
			taskFilters.add(new EwfTaskTextFilters.EwfTaskNameFilter(filterBean.getTaskName()));
			// The state filter resolves each task's status through the execution by task id, using
			// the lambda argument as that id.
			EwfTaskStateFilter stateFilter = new EwfTaskStateFilter(
				(taskName -> execution.getTaskStateById(taskName).getStatus()),
				filterBean);
			taskFilters.add(stateFilter);

			EwfTaskGroupFilter groupFilter = new EwfTaskGroupFilter(we, filterBean,gti);
			taskFilters.add(groupFilter);
			// Missing or non-numeric page text falls back to page 1, since Integer.parseInt throws
			// NumberFormatException on both null and bad text.
			int page = 1;
			try {
				page=Integer.parseInt(filterBean.getPage());
			} catch (NumberFormatException e) {}

			// setup filters
			tr = g.addTableRow();
			tr.addCssClass("filterRow");
			Table.TableCell tc=tr.addCell();
			tc.getContainer().add(new FormTextField("taskId", StringUtil.nvl(filterBean.getTaskId(), "")));

			tc = tr.addCell();
			tc.getContainer().add(new FormTextField("taskName", StringUtil.nvl(filterBean.getTaskName(), "")));

			tc = tr.addCell();
			FormCombo fc = new FormCombo("taskGroup") ;
			tc.getContainer().add(fc);
			groupFilter.setupCombo(fc);

			tr.addCell();
			tr.addCell();
			tr.addCell();

			tc = tr.addCell();
			fc = new FormCombo("taskState") ;
			tc.getContainer().add(fc);
			stateFilter.setupCombo(fc);
			tc = tr.addCell();
			tc.getContainer().add(new FormSubmitButton(CMD_FILTER, "$#wf.tasks.filter.btn.filterTasks#$"));
			tc.getContainer().add(new FormSubmitButton(CMD_CLEAR_FILTER,"$#wf.filter.btn.clearFilters#$"));


			// The presenter writes rows into the same grid and reads the group from gti, so rows
			// must be presented while process(gti) is walking that iterator.
			TaskPresenter tp = new TaskPresenter(request,execution, gti,g);
			PagingValueFilterProcessor<IEwfTask> pagingFilterProcessor = new PagingValueFilterProcessor<>(taskFilters,tp,page,ROWS_PER_PAGE);

			//Process task iteration
			pagingFilterProcessor.process(gti);

			// Built from the processor after processing and rendered below the grid, using the
			// form parameter named page, which matches filterBean.getPage.
			FormBasedPager<IEwfTask> pager =new FormBasedPager<>(pagingFilterProcessor,"page");
			pager.render(s.getContainer(), resources);
	}

	@Override
	public Object getCollectionObject(Object parentObject, String id) {
		WorkflowServerComponentInstance ci = (WorkflowServerComponentInstance) parentObject;
		return ci.getRunRegistry().getInstance(PathElementEscaper.unescapeElement(id));
	}

	@Override
	public void doGet(Object element, IWebRequest request, Container container, IMessageResources resources) {
		// Passing null as the workflow id makes showRunningInstances pick the "no current
		// instances" message when the list is empty; the request path becomes the base for the
		// instance links.
		List<IEwfExecution> executions= component.getRunRegistry().getActiveExecutionsOfWorkflow(null);
		showRunningInstances(null, executions, container, resources, request.getPath());
	}

	/**
	 * An empty list yields a message instead of a grid, naming the workflow case when workflowId
	 * is set; the refresh button is added either way.
	 */
	public static void showRunningInstances(String workflowId, List<IEwfExecution> executions, Container parent,
			IMessageResources resources, String basePath) {


		Section inner = new Section("$#wf.running.instances#$");
		parent.add(inner);

		if (executions.isEmpty()) {
			String text = workflowId != null ? "$#wf.running.noInstances#$" : "$#wf.running.noCurrentInstances#$";
			inner.getContainer().addParagraph(text);
		} else{
			showRunningInstances(executions, inner.getContainer(), basePath);
		}

		inner.getContainer().add(new FormSubmitButton(CMD_RELOAD, "$#wf.generic.refresh#$"));
	}

	@Override
	public String getLabel(Object element, IMessageResources res) {
		if (element instanceof WorkflowServerComponentInstance)
			return PAGE_LABEL;
		if (element instanceof EwfWorkflowRuntimeInstance)
			return ((EwfWorkflowRuntimeInstance)element).getInstanceId();
		throw new IllegalArgumentException("unexpected input object type");
	}

	@Override
	public Object getObject(Object parentObject) {
		return parentObject;
	}

	/**
	 * The grid is given a row provider rather than ready-made rows, so rows are only created when
	 * createRows is invoked on the provider.
	 */
	private static void showRunningInstances(List<IEwfExecution> executions, Container parent, String basePath) {
		Grid g = new Grid();
		Table.TableHeader th=g.addTableHeader();
		th.addCell("$#wf.running.tbl.instanceID#$");
		th.addCell("$#wf.running.tbl.wfId#$");
		th.addCell("$#wf.running.tbl.startedAt#$");
		th.addCell("$#wf.running.tbl.resumesId#$");
		th.addCell("$#wf.running.tbl.forcedResume#$");
		th.addCell("$#wf.running.tbl.userName#$");
		th.addCell("$#wf.running.tbl.host#$");
		g.setRowPresenter(new HeaderRowPresenter());
		g.setRowProvider(new RunningWorkflowsProvider(executions, basePath));
		parent.add(g);
	}

	/**
	 * Yields one grid row per execution from a single iterator; once it is consumed, a second
	 * createRows call adds no rows.
	 */
	public static class RunningWorkflowsProvider implements IRowProvider {

		private final String path;

		private final Iterator<IEwfExecution> iterator;

		/**
		 * Sorting by start date happens in place on the caller's list, before the iterator is
		 * taken.
		 */
		private RunningWorkflowsProvider(List<IEwfExecution> executions, String basePath) {
			// sort by the start date
			executions.sort(StartDateInstanceComparator.INSTANCE);
			this.iterator = executions.iterator();
			this.path = basePath;
		}

		@Override
		public void createRows(IRowCreator creator) {
			while(this.iterator.hasNext()) {
				final IEwfExecution execution=this.iterator.next();
				Link l = new Link();
				l.setLabel(execution.getInstanceId());
				l.setLinkTo(WebConsoleUtils.makeEscapedPath(this.path, execution.getInstanceId()));

				// An instance that resumes another shows a link to the resumed instance, built the
				// same way as the instance link; otherwise the cell holds empty text.
				String resumedId = execution.getResumeId();
				IRenderable renderable = new Text("");
				if (resumedId != null) {
					Link lResumes = new Link();
					lResumes.setLabel(resumedId);
					lResumes.setLinkTo(WebConsoleUtils.makeEscapedPath(this.path,resumedId));
					renderable=lResumes;
				}

				Date d = execution.getStarted();
				Table.TableRow tr = creator.createRow();
				tr.addCell().getContainer().add(l);
				tr.addCell().getContainer().add(new Text(execution.getWorkflow().getWorkflowId()));
				tr.addCell().getContainer().add(new Text(WebConsoleUtils.safeFormatDate(d, "")));
				tr.addCell().getContainer().add(renderable);
				tr.addCell(execution.isForcedResume() ? "$#wf.generic.yes#$" : "$#wf.generic.no#$");
				tr.addCell().getContainer().add(new Text(StringUtil.nvl(execution.getUserName(), "")));
				tr.addCell().getContainer().add(new Text(WfResultsStep.createHostString(execution.getHostInfo())));
			}
		}

	}

	/**
	 * Receives the tasks handed on by PagingValueFilterProcessor and appends to the shared table
	 * one main row per task, plus a hidden detail row when there is something to show.
	 */
	private static class TaskPresenter implements IEntryPresenter<IEwfTask> {

		private final GroupTaskIterator gtIterator;

		private final IEwfExecution execution;
		private final Table table;
		private final IWebRequest request;

		private TaskPresenter(IWebRequest request,IEwfExecution execution,GroupTaskIterator gtIterator,Table table) {
			this.execution = execution;
			this.request = request;
			this.table = table;
			this.gtIterator = gtIterator;
		}

		/**
		 * With no execution, every row shows UNKNOWN and empty dates and stays uncoloured;
		 * otherwise each row is coloured by that compensation task's own state.
		 */
		private void renderCompensations(Container c, IEwfTask[] tasks) {
			Section s = new Section("$#wf.running.details.compTasks#$");
			s.addCssClass(CLS_INNER_SECTION);
			c.add(s);

			Table tbl =s.getContainer().addTable();
			tbl.addCssClass(CLS_THIN_TABLE);
			Table.TableHeader header = tbl.addTableHeader();
			header.addCssClass(CLS_NOBORDER);
			header.addCell("$#wf.tasks.compensations.taskId#$").setAttribute("width", "25%");
			header.addCell("$#wf.tasks.compensations.taskStarted#$");
			header.addCell("");
			header.addCell("").setAttribute("width", "15%");

			for (IEwfTask cTask : tasks) {
				// dates and status shown are those of the whole execution, not of the compensation task
				Table.TableRow cRow = tbl.addTableRow();
				cRow.addCssClass(CLS_NOBORDER);
				cRow.addCell(cTask.getId());
				String sStarted = "";
				String sStopped = "";
				String sStatus = EwfTaskStatus.UNKNOWN.name();
				if (this.execution != null){
					sStarted = StringUtil.nvl(DateUtil.formatUsDate(this.execution.getStarted()), "");
					sStopped = StringUtil.nvl(DateUtil.formatUsDate(this.execution.getFinished()), "");
					sStatus = StringUtil.nvl(execution.getStatus().name(), "");
					StylesHelper.colorizeRow(cRow,null,execution.getTaskStateById(cTask.getId()).getStatus());
				}
				cRow.addCell(sStarted);
				cRow.addCell(sStopped);
				cRow.addCell(sStatus);
			}
		}

		@SuppressWarnings("squid:S3776")
		private void processLinkRendering(IWebRequest request, Table tbl,IEwfLink[] links,IEwfExecution execution){
			for (IEwfLink link : links) {
				Table.TableRow row = tbl.addTableRow();
				row.addCssClass(CLS_NOBORDER);
				EwfLinkEvaluation evaluationState = execution.getLinkEvaluationState(link.getSource().getId(), link.getTarget().getId());
				row.addCell().getContainer().add(
						makeTaskDefinitionLink(request.getPathPrefix(true),execution.getWorkflow().getWorkflowId(),link.getSource().getId()));
				row.addCell(link.getType().name());
				row.addCell(link.getCondition());

				if (evaluationState == null){
					row.addCell(EwfLinkEvaluation.UNPROCESSED.name());
				}else{
					row.addCell(evaluationState.name());
				}
			}
		}

		/**
		 * Wraps the link rows in a titled inner section whose four header columns match what
		 * processLinkRendering writes.
		 */
		private void renderLinks(Container c, IEwfLink [] preLinks,IEwfExecution model) {
			Section s = new Section("$#wf.running.details.taskLinks#$");
			s.addCssClass(CLS_INNER_SECTION);
			c.add(s);
			Table tbl = s.getContainer().addTable();
			tbl.addCssClass(CLS_THIN_TABLE);
			Table.TableHeader hdr = tbl.addTableHeader();
			hdr.addCssClass(CLS_NOBORDER);
			hdr.addCell("$#wf.tasks.links.table.linkFrom#$").setAttribute("width", "15%");
			hdr.addCell("$#wf.tasks.links.table.connType#$").setAttribute("width", "10%");
			hdr.addCell("$#wf.tasks.links.table.condition#$");
			hdr.addCell("$#wf.tasks.links.table.evaluatedAs#$").setAttribute("width", "15%");
			processLinkRendering(this.request, tbl, preLinks, model);
		}

		/**
		 * Builds prefix + wfConfigs/<workflow>/tasks/<task>/ with each id escaped as a path
		 * element; for example prefix "/c/", workflow "wf1" and task "t1" give
		 * "/c/wfConfigs/wf1/tasks/t1/" when those ids need no escaping.
		 */
		private Link makeTaskDefinitionLink(String prefix,String workflowId,String taskId){
			Link lnk = new Link();
			lnk.setLabel(taskId);
			StringBuilder sb = new StringBuilder(prefix);
			sb.append("wfConfigs").append("/");
			sb.append(PathElementEscaper.escapeElement(workflowId)).append("/");
			sb.append("tasks").append("/");
			sb.append(PathElementEscaper.escapeElement(taskId)).append("/");
			lnk.setLinkTo(sb.toString());
			return lnk;
		}

		/**
		 * Shows the already trimmed exception text as the body of its own section.
		 */
		private void renderFailureDetails(Container c, String sDetails) {
			Section s = new Section("$#wf.running.details.failureDetail#$");
			s.addCssClass(CLS_INNER_SECTION);
			c.add(s);
			s.setText(sDetails);
		}

		/**
		 * Each file becomes a relative link "resources/<escaped taskId/name>/" followed by a line
		 * break; the task id and file name are escaped as one element, so for task "t1" and file
		 * "run.log" the slash inside "t1/run.log" is escaped together with the rest.
		 */
		private void renderLogs(Container c, String taskId, File[] logs) {
			Section s = new Section("$#wf.running.details.resLogs#$");
			s.addCssClass(CLS_INNER_SECTION);
			c.add(s);
			Container inner = s.getContainer();
			for (File f: logs) {
				StringBuilder sb = new StringBuilder();
				String resPath = taskId + "/" + f.getName();
				sb.append("resources").append("/").append(PathElementEscaper.escapeElement(resPath)).append("/");
				Link lnk = new Link(sb.toString());
				lnk.setLabel(f.getName());

				inner.add(lnk);
				inner.add(new LineBreak());
			}
		}

		@SuppressWarnings("squid:S3776")
		@Override
		public void presentEntry(IEwfTask task) {
			// A null state is not rendered; it ends in the IllegalStateException at the bottom.
			IEwfTaskState taskState = this.execution.getTaskState(task);
			if (taskState != null)
			{
				String sTaskState = taskState.getStatus().name();
				Date dStarted = taskState.getStartedAt();
				Date dStopped = taskState.getStoppedAt();
				IEwfTask[] compTasks = task.getCompensationTasks();
				boolean hasComps = compTasks != null && compTasks.length > 0;
				IEwfLink[] preLinks = task.getPrerequisities();
				boolean hasLinks = preLinks != null && preLinks.length > 0;
				// Whitespace-only exception text is trimmed to null and so counts as having no
				// failure details.
				String sException = StringUtil.trimToNull(this.execution.getTaskException(task.getId()));
				boolean hasDetails = sException != null;
				this.execution.getWorkflow().getWorkflowId();


				File[] resFiles = this.execution.listResourcesForTask(task.getId());
				boolean hasLogs = resFiles != null && resFiles.length > 0;

				Table.TableRow tr = this.table.addTableRow();
				Table.TableCell cell = tr.addCell();
				// The task id cell links to the task's definition page, using the request prefix
				// and the execution's workflow id.
				cell.getContainer().add(this.makeTaskDefinitionLink(request.getPathPrefix(true),this.execution.getWorkflowId(), task.getId()));
				tr.addCell(task.getName());
				tr.addCell(this.gtIterator.getCurrentGroup().getName());
				tr.addCell(WebConsoleUtils.safeFormatDate(dStarted, ""));
				tr.addCell(WebConsoleUtils.safeFormatDate(dStopped, ""));
				tr.addCell(task.getAcceptMode().name());
				tr.addCell(sTaskState);
				Table.TableCell cl = tr.addCell();
				StylesHelper.colorizeRow(tr,null,taskState.getStatus());
				// The detail row is added only if the task has at least one of: compensations,
				// prerequisite links, failure text or resource files.
				if (hasComps || hasLinks || hasDetails || hasLogs) {
					Link st = new Link();
					st.setLabel(("$#wf.running.tbl.detailLinkLabel#$"));

					// For example, if toSafeSelectorId returns "load_data" and the suffix is 417,
					// the link id is "loaddata417", its detail row is "loaddata417_detail", and
					// the next task gets suffix 418.
					if (WfRunningStep.linkIdSuffix == 0L) {
						WfRunningStep.linkIdSuffix = (int) (Math.random() * 1000);
					}

					String sId = EwfWorkflowTools.toSafeSelectorId(task.getId())
							// keep only alphanumeric characters in the selector id
							.replaceAll("[^A-Za-z0-9]+", "") + WfRunningStep.linkIdSuffix;


					WfRunningStep.linkIdSuffix++;
					st.setLocalCssStyle("cursor: pointer");
					st.setAttribute(WfRunningStep.ATT_ID, sId);
					st.addCssClass(WfRunningStep.CLS_DETAILSTOGGLE);
					cl.getContainer().add(st);

					// The detail row comes right after its task row and starts hidden; the parts
					// below are added in a fixed order: compensations, links, failure, logs.
					Table.TableRow detailsRow = this.table.addTableRow();
					detailsRow.addCssClass(WfRunningStep.CLS_SHADED_ROW);
					detailsRow.setAttribute(WfRunningStep.ATT_ID, sId + WfRunningStep.DETAIL_ID_SUFFIX);
					detailsRow.addCssClass(WfRunningStep.CLS_HIDDEN);
					Table.TableCell detailCell = detailsRow.addCell();
					// Spans all eight grid columns.
					detailCell.setAttribute("colspan", "8");

					if (hasComps) {
						this.renderCompensations(detailCell.getContainer(), compTasks);
					}

					if (hasLinks) {
						this.renderLinks(detailCell.getContainer(), preLinks,this.execution);
					}

					if (hasDetails) {
						this.renderFailureDetails(detailCell.getContainer(), sException);
					}

					if (hasLogs) {
						this.renderLogs(detailCell.getContainer(), task.getId(), resFiles);
					}
				}
			}else throw new IllegalStateException("Internal problem : referencing state storage containing incompatible data with the current wf-model");
		}

	}

	/**
	 * Orders tasks by their start date; tasks without a start date come last.
	 */
	@SuppressWarnings("unused")
	public static class ByStartedDateComparator implements Comparator<IEwfTask> {
		/**
		 * Persisted model that supplies each task's recorded start date, looked up by task id on
		 * every comparison.
		 */
		private WorkflowPersistModel wpm = null;

		public ByStartedDateComparator(WorkflowPersistModel wpm) {
			this.wpm = wpm;
		}

		@Override
		public int compare(IEwfTask o1, IEwfTask o2) {
			Date d1 = this.wpm.findTaskModel(o1.getId()).getStarted();
			Date d2 = this.wpm.findTaskModel(o2.getId()).getStarted();
			// A missing date counts as Long.MAX_VALUE; for example, d1 at 1000 ms and d2 null give
			// 1000 minus Long.MAX_VALUE, which is negative, so the result is -1 and o1 sorts
			// first, while two missing dates give 0 and fall back to the task id.
			long val1 = d1 != null?d1.getTime():Long.MAX_VALUE;
			long val2 = d2 != null?d2.getTime():Long.MAX_VALUE;

			long result = val1-val2;

			if (result == 0){
				return o1.getId().compareTo(o2.getId());// equal start dates are ordered by task id
			}

			return result > 0 ? 1 : -1;
		}

	}

}
