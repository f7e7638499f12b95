/*
 * Renders one workflow's tasks in a hierarchical page, both as a filterable grid of all tasks and
 * as a detail view of a single task. doGet shows the grid with a default TaskFilterBean. doPost
 * fills that bean from the request unless the clear-filters button was used. doRenderDoGet builds
 * the filter row and the filter list, then hands one GroupTaskIterator to the group filter, the
 * TaskPresenter and the PagingValueFilterProcessor. getCollectionObject maps an escaped path
 * element back to a task, and doGetItem renders that task.
 */
package com.garnolor.adt.web.pages;

import com.garnolor.adt.core.IEwfGroup;
import com.garnolor.adt.core.IEwfLink;
import com.garnolor.adt.core.IEwfTask;
import com.garnolor.adt.internal.core.resource.IEwfResourcesManager;
import com.garnolor.adt.internal.core.resource.impl.EwfResourceInfo;
import com.garnolor.adt.model.workflow.WorkflowEntry;
import com.garnolor.adt.utils.TaskIdComparator;
import com.garnolor.adt.web.WorkflowServerComponentInstance;
import com.garnolor.adt.web.filters.EWfTaskTypeFilter;
import com.garnolor.adt.web.filters.EwfTaskGroupFilter;
import com.garnolor.adt.web.filters.EwfTaskTextFilters;
import com.garnolor.adt.web.filters.IEntryFilter;
import com.garnolor.adt.web.filters.paging.FormBasedPager;
import com.garnolor.adt.web.filters.paging.IEntryPresenter;
import com.garnolor.adt.web.filters.paging.PagingValueFilterProcessor;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.console.PathElementEscaper;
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
import com.garnolor.dqc.web.page.elements.bean.BeanViewer;
import com.garnolor.dqc.web.page.elements.grid.Grid;
import com.garnolor.dqc.web.page.elements.grid.HeaderRowPresenter;
import com.garnolor.dqc.web.utils.WebUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WfTasksStep extends HierarchicalCollectionPageStepBase {
    
    /**
     * Holds the filter form's values. doPost fills it by reflection from request parameters, so
     * the property names must match the form field names (taskId, taskName, taskType, taskGroup)
     * and PAGE_PARAM_NAME. A new bean carries the defaults below, which is all that doGet and the
     * clear-filters action ever use.
     */
    public static class TaskFilterBean {
        public static final String PAGE_PARAM_NAME = "page";
        
        private String taskId;
        private String taskName;
        
        /**
         * These default values are what the filters and combos receive whenever no filter has been
         * submitted, because doGet and clear-filters both start from a fresh bean.
         */
        private String taskType = "TASK_ALL";
        private String taskGroup = "GRP_ALL";
        
        private String taskState = "STATES_ALL";
        
        /**
         * The page number is kept as a string because it is bound from a request parameter.
         * doRenderDoGet parses it with Integer.valueOf, so a null or non-numeric value throws
         * NumberFormatException there.
         */
        private String page = Integer.toString(1);
        
        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public String getTaskName() {
            return taskName;
        }

        public void setTaskName(String taskName) {
            this.taskName = taskName;
        }

        public String getTaskType() {
            return taskType;
        }

        public void setTaskType(String taskType) {
            this.taskType = taskType;
        }

        public String getTaskGroup() {
            return taskGroup;
        }

        public void setTaskGroup(String taskGroup) {
            this.taskGroup = taskGroup;
        }

        public String getTaskState() {
            return taskState;
        }

        public void setTaskState(String taskState) {
            this.taskState = taskState;
        }
        
        public String getPage() {
            return page;
        }
        
        public void setPage(String page) {
            this.page = page;
        }
    }
    
    /**
     * Action id of the second submit button. doPost compares against it to skip parameter binding,
     * so every filter falls back to its default.
     */
    private static final String CLEAR_FILTERS_ACTION_ID = "cmd_clear_filters";
    
    /**
     * Path segment under which WorkflowsConfigsPage registers this step below
     * WfConfigurationsStep.
     */
    public static final String PAGE_ID = "tasks";
    public static final String PAGE_LABEL = "$#wf.tasks.label#$";
    
    /**
     * Supplies the resources manager that listResourcesDemand uses to look up resource names and
     * limits.
     */
    private final WorkflowServerComponentInstance component;
    
    public WfTasksStep(WorkflowServerComponentInstance component) {
        this.component = component;   
    }
    
    /**
     * Renders the task returned by getCollectionObject as a summary table, then a section with the
     * executable's bean properties. A compensation section is added only when compensation tasks
     * exist, and a links section only when prerequisite or affected links exist.
     */
    public void doGetItem(Object element, IWebRequest request, Container container, IMessageResources resources) {
        IEwfTask task = (IEwfTask) element;
        
        Section s = new Section("$#wf.tasks.summary#$");
        container.add(s);
        
        Table t = new Table();
        t.addCssClass("fillTable");
        
        s.getContainer().add(t);
        
        Table.TableRow tr = t.addTableRow();
        
        // ROW - ID
        
        tr.addHeaderCell("$#wf.tasks.tbl.id#$");
        tr.addCell(task.getId());
        
        tr = t.addTableRow();
        
        // ROW - NAME
        tr.addHeaderCell("$#wf.tasks.tbl.name#$");
        tr.addCell(task.getName());
        
        tr = t.addTableRow();
        
        // ROW - PRIORITY
        tr.addHeaderCell("$#wf.tasks.tbl.priority#$");
        tr.addCell(task.getPriority());
                
        
        // ROW - DSC
        
        tr = t.addTableRow();
        tr.addHeaderCell("$#wf.tasks.tbl.description#$");
        tr.addCell(task.getDescription());
        
        tr = t.addTableRow();
        
        // ROW - CLASS
        
        tr.addHeaderCell("$#wf.tasks.tbl.class#$");
        // Shows the fully qualified class name, whereas the grid shows only the simple part
        // through readShortTaskType.
        tr.addCell(task.getExecutable().getClass().getName());
        
        tr = t.addTableRow();
        
        tr.addHeaderCell("$#wf.tasks.tbl.resourceRequests#$");
        Map<String, Integer> demand = task.getResourcesDemand();
        
        // A null or empty demand map shows a label in place of the nested demand table.
        if (demand != null && !demand.isEmpty()) {            
            listResourcesDemand(tr.addCell().getContainer(), demand);
        } else {
            tr.addCell("$#wf.tasks.tbl.noResourceDemandLabel#$");
        }
        
        s = new Section("$#wf.tasks.tbl.executable#$");
        container.add(s);
        
        BeanViewer bv = new BeanViewer(task.getExecutable());
        s.getContainer().add(bv);
        
        IEwfTask[] compTasks = task.getCompensationTasks();
        
        // The compensation section is omitted when the array is null or empty.
        if (compTasks != null && compTasks.length > 0) {
            
            s = new Section("$#wf.tasks.tbl.compensations#$");
            container.add(s);
            Table tbl = new Table();
            
            s.getContainer().add(tbl);
            
            Table.TableHeader th = tbl.addTableHeader();
            
            th.addCell("$#wf.tasks.tbl.id#$");
            th.addCell("$#wf.tasks.tbl.definition#$");
            
            
            // Each compensation task gets a row headed by its id, and a nested table holding its
            // executable class and its bean properties.
            for (int i = 0; i < compTasks.length; i++) {
                Table.TableRow row = tbl.addTableRow();
                row.addHeaderCell(compTasks[i].getId());
                
                Container cellContainer = row.addCell().getContainer();
                
                Table inner = new Table();
                cellContainer.add(inner);
                
                Table.TableRow innerRow = inner.addTableRow();
                
                innerRow.addHeaderCell("$#wf.tasks.tbl.class#$");
                innerRow.addCell().getContainer().addText(compTasks[i].getExecutable().getClass().getName());
                
                innerRow = inner.addTableRow();
                
                innerRow.addHeaderCell("$#wf.tasks.tbl.properties#$");
                BeanViewer beanView = new BeanViewer(compTasks[i].getExecutable());
                
                innerRow.addCell().getContainer().add(beanView);
            }
        }
        
        //Render prerequisities and affected links (if present).
        IEwfLink[] pre = task.getPrerequisities();
        IEwfLink[] aff = task.getAffected();
        
        boolean hasPre = pre != null && pre.length > 0;
        boolean hasAff = aff != null && aff.length > 0;
        
        // With no entries in either array the links section is never created. This is the last
        // step of the method, so returning skips nothing else.
        if (!hasPre & !hasAff) {
            return;
        }
        
        s = new Section("$#wf.tasks.links.header#$");
        container.add(s);
        
        Container sc = s.getContainer();
        
        if (hasPre) {
            renderPrerequisities(pre, sc);
        }
        
        if (hasAff) {
            renderAffected(aff, sc);
        }       
    }
    
    /**
     * Adds one row per demand entry: the resource name from the resources manager, the resource
     * id, and the requested units against the limit. Every id in the map must be known to the
     * manager, because the info it returns is used without a null check.
     */
    private void listResourcesDemand(Container c, Map<String, Integer> demandMap) {
        Table tbl = c.addTable();
        Table.TableHeader th = tbl.addTableHeader();
        
        th.addCell("$#wf.resources.list.units.label.desc#$");
        th.addCell("$#wf.resources.list.units.id#$");
        th.addCell("$#wf.resources.list.units.label.require#$");
        
        IEwfResourcesManager rm = component.getResourcesManager();
        
        for (Map.Entry<String, Integer> entry : demandMap.entrySet()) {
            Table.TableRow tr = tbl.addTableRow();
            
            EwfResourceInfo ri = rm.getResourceInfo(entry.getKey());
            tr.addCell(ri.getName());
            tr.addCell(entry.getKey());
            
            // A max of 0 renders as the unlimited label. For example, demand 2 on a resource with
            // max 5 gives "2 ( of 5 ) ", and with max 0 it gives "2 ( of " plus the label plus " )
            // ".
            String sMaxUnits = ri.getMaxUnits() != 0 ? String.valueOf(ri.getMaxUnits()) : "$#wf.resources.list.units.unlimited#$";
            
            tr.addCell(entry.getValue() + " ( of " + sMaxUnits + " ) ");
        }
    }
    
    /**
     * Builds a link to another task's detail view from inside a task's detail view. The "../"
     * leaves the current task's path element, and the id is escaped so that getCollectionObject
     * can unescape it back.
     */
    private IRenderable makeRelLink(String id) {
        Link l = new Link();
        l.setLabel(id);
        l.setLinkTo("../" + PathElementEscaper.escapeElement(id) + "/");
        
        return l;
    }
    
    /**
     * When sourceTasks is true each row names the link's source task, otherwise its target. The
     * prerequisite list passes true and the affected list passes false. The other columns are the
     * link type's enum name and its condition.
     */
    private void listLinks(IEwfLink[] links, Table tbl, boolean sourceTasks) {
        Table.TableHeader th = tbl.addTableHeader();
        
        th.addCell("$#wf.tasks.links.table.taskId#$");
        th.addCell("$#wf.tasks.links.table.connType#$");
        th.addCell("$#wf.tasks.links.table.condition#$");
        
        for (IEwfLink link : links) {
            Table.TableRow tr = tbl.addTableRow();
            String id = null;
            
            if (sourceTasks) {
                id = link.getSource().getId();
            } else {
                id = link.getTarget().getId();
            }
            
            tr.addCell().getContainer().add(makeRelLink(id));
            tr.addCell(link.getType().name());
            tr.addCell(link.getCondition());
        }
    }
    
    private void renderPrerequisities(IEwfLink[] pre, Container c) {
        Section s = c.addSection("$#wf.tasks.links.prereqHeader#$", null);
        
        Container cc = s.getContainer();
        
        Table tbl = cc.addTable();
        
        listLinks(pre, tbl, true);
    }
    
    private void renderAffected(IEwfLink[] aff, Container c) {
        Section s = c.addSection("$#wf.tasks.links.affectedHeader#$", null);
        
        Container cc = s.getContainer();
        
        Table tbl = cc.addTable();
        
        listLinks(aff, tbl, false);        
    }
    
    /**
     * Unescapes the path element and does a linear search of the workflow's tasks by id. It
     * returns the first match, or null when no id matches. parentObject must be a WorkflowEntry,
     * or the cast throws.
     */
    public Object getCollectionObject(Object parentObject, String id) {
        IEwfTask[] tasks = ((WorkflowEntry) parentObject).getWorkflow().getTasks();
        
        id = PathElementEscaper.unescapeElement(id);
        
        for (IEwfTask task : tasks) {
            if (id.equals(task.getId())) {
                return task;
            }
        }
        
        return null;
    }
    
    /**
     * Builds five columns and a filter row whose fields are filled from filterBean. It then builds
     * the filter list from the same bean, so the rows that are shown match what the filter row
     * displays.
     */
    public void doRenderDoGet(WorkflowEntry we, Container parent, IMessageResources resources, TaskFilterBean filterBean) {
        Section inner = new Section("$#wf.tasks.tasks#$");
        parent.add(inner);
        
        Grid g = new Grid();
        Table.TableHeader th = g.addTableHeader();
       
        th.addCell("$#wf.tasks.tbl.taskId#$");
        th.addCell("$#wf.tasks.tbl.taskName#$");
        th.addCell("$#wf.tasks.tbl.taskType#$").setAttribute("width", "20%");
        th.addCell("$#wf.tasks.tbl.taskGroup#$").setAttribute("width", "20%");
        th.addCell("$#wf.tasks.tbl.taskCompensations#$").setAttribute("width", "20%");
        
        Table.TableRow tr = g.addTableRow();
        tr.addCssClass("filterRow");
        
        Table.TableCell tc = tr.addCell();
        tc.getContainer().add(new FormTextField("taskId", StringUtil.nvl(filterBean.getTaskId(), "")));
        
        tc = tr.addCell();
        tc.getContainer().add(new FormTextField("taskName", StringUtil.nvl(filterBean.getTaskName(), "")));
        
        // This instance only fills the combo; a second one with the same arguments is added to the
        // filter list further down.
        EWfTaskTypeFilter tFilter = new EWfTaskTypeFilter(we, filterBean);
        
        FormCombo fc = new FormCombo("taskType");
        tr.addCell().getContainer().add(fc);
        tFilter.setupCombo(fc);
        
        // The same iterator instance serves the group filter, the presenter and the processor, and
        // it orders tasks with TaskIdComparator. TaskPresenter reads the current group from it
        // while entries are being presented.
        GroupTaskIterator gti = new GroupTaskIterator(we.getWorkflow(), TaskIdComparator.INSTANCE);
        EwfTaskGroupFilter gFilter = new EwfTaskGroupFilter(we, filterBean, gti);
        fc = new FormCombo("taskGroup");
        tr.addCell().getContainer().add(fc);
        gFilter.setupCombo(fc);
        
        Container tcc = tr.addCell().getContainer();
        tcc.add(new FormSubmitButton("$#wf.tasks.filter.btn.filterTasks#$"));
        tcc.add(new FormSubmitButton(CLEAR_FILTERS_ACTION_ID, "$#wf.filter.btn.clearFilters#$"));

        g.setRowPresenter(new HeaderRowPresenter());
        
        List<IEntryFilter<IEwfTask>> taskFilters = new ArrayList<IEntryFilter<IEwfTask>>();
        taskFilters.add(new EwfTaskTextFilters.EwfTaskIdFilter(filterBean.getTaskId()));
        taskFilters.add(new EwfTaskTextFilters.EwfTaskNameFilter(filterBean.getTaskName()));
        taskFilters.add(new EWfTaskTypeFilter(we, filterBean));
        taskFilters.add(gFilter);
        
        // Throws NumberFormatException when the bound page value is null or not a number.
        int currentPage  = Integer.valueOf(filterBean.getPage());

        TaskPresenter taskPresenter = new TaskPresenter(g, gti);

        // Rows are added to g by taskPresenter during process, so the grid is filled before it is
        // placed in the section. The pager is rendered afterwards from this same processor.
        PagingValueFilterProcessor<IEwfTask> pagingFilter = new PagingValueFilterProcessor<IEwfTask>(taskFilters, taskPresenter, currentPage, 20);
        pagingFilter.process(gti);        
        
        inner.getContainer().add(g);
        
        // The pager uses PAGE_PARAM_NAME, so the page it submits binds to TaskFilterBean.page on
        // the next doPost.
        FormBasedPager<IEwfTask> pager = new FormBasedPager<IEwfTask>(pagingFilter, TaskFilterBean.PAGE_PARAM_NAME);
        pager.render(inner.getContainer(), resources);
        
    }
    
    @Override
    public void doGet(Object element, IWebRequest request, Container container, IMessageResources resources) {
        // A fresh bean means default filters and page 1.
        doRenderDoGet((WorkflowEntry) element, container, resources, new TaskFilterBean());
    }
    
    @Override
    public void doPost(Object element, IWebRequest request, String actionId, Container container, IMessageResources res) throws IOException {
        // Starts from defaults; binding then overwrites only the properties found in the request.
        TaskFilterBean tfb = new TaskFilterBean();
        
        if (!CLEAR_FILTERS_ACTION_ID.equals(actionId)) {
            // A ReflectionException is swallowed, so the page still renders with the defaults plus
            // whatever properties were bound before the failure.
            try {
                WebUtils.parametersToSimpleBean(request.getParameters(), tfb);
            } catch (ReflectionException e) {
                // ignore
            }
        }

        doRenderDoGet((WorkflowEntry) element, container, res, tfb);
    }
    
    /**
     * Turns each presented task into one grid row: a link, the name, the short type, the group and
     * the compensation ids. The group comes from the shared iterator at call time, so the row is
     * correct only while the iterator is positioned on the group of the task being presented.
     */
    private static class TaskPresenter implements IEntryPresenter<IEwfTask> {

        private Table parent;
        private GroupTaskIterator gti;
        
        private TaskPresenter(Table parent, GroupTaskIterator gti) {
            this.parent = parent;
            this.gti = gti;
        }
        
        /**
         * Lists compensation ids separated by line breaks, so three tasks give id, break, id,
         * break, id. With none, it adds an empty text so the cell still has content.
         */
        private void renderCompensations(Container c, IEwfTask task) {
            IEwfTask[] compTasks = task.getCompensationTasks();
            
            if (compTasks != null && compTasks.length > 0) {
                for (int i = 0; i < compTasks .length; i++) {
                    if (i > 0) {
                        c.add(new LineBreak());
                    }
                    c.add(new Text(compTasks[i].getId()));
                }
            } else {
                c.add(new Text("")); // to make it less empty
            }       
        }
        
        @Override
        public void presentEntry(IEwfTask task) {
            Table.TableRow tr = parent.addTableRow();

            IEwfGroup group = gti.getCurrentGroup();
            
            Link l = new Link();

            l.setLabel(task.getId());
            // No "../" is needed here, because the grid sits at the collection level; the link
            // goes down into the task's own escaped path element.
            l.setLinkTo(PathElementEscaper.escapeElement(task.getId()) + "/");

            Text tt = new Text(WfTasksStep.readShortTaskType(task));
            
            Text tGroup = new Text(group.getName());
            
            tr.addCell().getContainer().add(l);
            // A null name is shown as an empty string.
            tr.addCell().getContainer().add(new Text(StringUtil.nvl(task.getName(), "")));                    
            tr.addCell().getContainer().add(tt);
            tr.addCell().getContainer().add(tGroup);
            
            renderCompensations(tr.addCell().getContainer(), task);
        }

    }
    
    /**
     * Gives the breadcrumb label: the collection label for a WorkflowEntry, the task id for a
     * task. Any other type throws IllegalArgumentException.
     */
    public String getLabel(Object element, IMessageResources res) {
        if (element instanceof WorkflowEntry) {
            return "$#wf.bcrumb.tasks#$";
        }
        
        if (element instanceof IEwfTask) {
            return ((IEwfTask) element).getId();
        }
        
        throw new IllegalArgumentException("Unexpected input object type");
    }
    
    /**
     * Keeps the text after the last dot of the executable's class name, so "a.b.CopyTask" gives
     * "CopyTask" and "a.Outer$Inner" gives "Outer$Inner". A name without a dot is returned whole.
     */
    private static String readShortTaskType(IEwfTask task) {
        String cName = task.getExecutable().getClass().getName();
        
        int lastDot = cName.lastIndexOf(".");
        
        if (lastDot >= 0) {
            cName = cName.substring(lastDot + 1);
        }
        
        return cName;
    }
    
    /**
     * The cast throws ClassCastException for anything other than a WorkflowEntry.
     */
    public Object getObject(Object parentObject) {
        return (WorkflowEntry) parentObject;
    }

}
