/*
 * Renders a resource-usage page for the workflow server: a summary table of each resource's
 * capacity and load, then tables of the tasks holding resources and the tasks waiting for them,
 * then a refresh button. doGet fetches the resource stats once, indexes them by resource id and
 * hands them to the section builders. The allocated and waiting tables both take their resource
 * columns from resLabelsToRow and fill them through requestsToRow, so that the cells line up with
 * the header. Only the waiting table passes the stats along, so only there are demands that exceed
 * the free units marked with the errorText class.
 */
package com.garnolor.adt.web.pages;

import com.garnolor.adt.core.IEwfTask;
import com.garnolor.adt.internal.core.resource.IEwfResourcesManager;
import com.garnolor.adt.internal.core.resource.impl.EwfResourceInfo;
import com.garnolor.adt.internal.core.resource.impl.EwfResourceStat;
import com.garnolor.adt.runtime.instance.EwfWorkflowRuntimeInstance;
import com.garnolor.adt.web.WorkflowServerComponentInstance;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.console.PathElementEscaper;
import com.garnolor.dqc.web.page.HierarchicalPageStepBase;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.FormSubmitButton;
import com.garnolor.dqc.web.page.elements.Link;
import com.garnolor.dqc.web.page.elements.Paragraph;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WfResourcesStep extends HierarchicalPageStepBase {
    /**
     * Supplies the resources manager and the run registry that turns workflow instance ids into
     * runtime instances.
     */
    private WorkflowServerComponentInstance component;

    public WfResourcesStep(WorkflowServerComponentInstance component) {
        this.component = component;
    }

    @Override
    public Object getObject(Object parentObject) {
        // The page has no object of its own, so the parent object is passed through unchanged.
        return parentObject;
    }

    @Override
    public String getLabel(Object element, IMessageResources res) {
        return "$#wf.resources.bc.label#$";
    }

    @Override
    public void doGet(Object element, final IWebRequest request, Container container, IMessageResources res) {

        Section s = container.addSection("$#wf.resources.page.label#$", new Paragraph("$#wf.resources.page.info#$"));

        IEwfResourcesManager rManager = this.component.getResourcesManager();
        EwfResourceStat[] stats = rManager.getResourceStats();
        // Keyed by resource id; if two stats share an id, the later one replaces the earlier.
        Map<String, EwfResourceStat> statMap = new HashMap<String, EwfResourceStat>();

        // With no stats, only a notice is shown, and none of the tables or the refresh button is
        // added.
        if (stats == null || stats.length == 0) {
            s.getContainer().addText("$#wf.resources.page.noResourcesDefinitions#$");
            return;
        }
        for (EwfResourceStat stat : stats) {
            statMap.put(stat.getResourceInfo().getId(), stat);
        }

        this.showGlobals(s.getContainer(), stats, res);
        this.showAssigned(request, s.getContainer(), rManager, res);
        this.showWaiting(request, s.getContainer(), statMap, rManager, res);
        this.showRefreshButton(s.getContainer());
    }

    private void showGlobals(Container c, EwfResourceStat[] stats, IMessageResources res) {
        Section s = c.addSection("$#wf.resources.summaryLabel#$", null);

        Table tbl = s.getContainer().addTable();
        tbl.addCssClass("gridTable");
        Table.TableHeader th = tbl.addTableHeader();
        th.addCell("$#wf.resources.list.units.label.desc#$");
        th.addCell("$#wf.resources.list.units.id#$");
        th.addCell("$#wf.resources.list.units.label.max#$");
        th.addCell("$#wf.resources.list.units.label.used#$");
        th.addCell("$#wf.resources.list.units.label.free#$");
        th.addCell("$#wf.resources.list.units.label.loadPerc#$");

        for (EwfResourceStat stat : stats) {
            Table.TableRow tr = tbl.addTableRow();
            EwfResourceInfo ri = stat.getResourceInfo();
            tr.addHeaderCell(ri.getName());
            tr.addCell(ri.getId());
            int maxUnits = ri.getMaxUnits();
            // A maximum of zero means the resource is unlimited; the free and load columns below
            // check the same condition.
            if (maxUnits == 0) {
                tr.addCell("$#wf.resources.list.units.unlimited#$");
            } else {
                tr.addCell(maxUnits);
            }
            tr.addCell(stat.getUnitsUsed());
            if (ri.getMaxUnits() == 0) {
                tr.addCell("$#wf.resources.list.units.unlimited#$");
                // An empty cell keeps the row aligned with the six header columns.
                tr.addCell(); // load percentage
            } else {
                tr.addCell(ri.getMaxUnits() - stat.getUnitsUsed());
                // Computed in float, so for example 3 used of 8 gives 0.375 * 100 = 37.5, which
                // the message resource then formats.
                float perc = ((float) ((float) stat.getUnitsUsed() / (float) ri.getMaxUnits())) * 100;
                tr.addCell(res.getMessage("wf.resources.perc.format", new Object[]{perc}));
            }
        }
    }

    private void showAssigned(IWebRequest request, Container c, IEwfResourcesManager resManager, IMessageResources msgRes) {
        Section s = c.addSection("$#wf.resources.currentlyAllocatedLabel#$", null);
        // Maps each workflow instance id to the tasks it has holding resources; each task gets its
        // own row, so an instance with several tasks appears several times.
        MultiHashMap<String, IEwfTask> map = resManager.getAllocatedTaskMap();
        if (map.size() == 0) {
            s.getContainer().addText("$#wf.resources.noCurrentlyAllocated#$");
            return;
        }
        Table tbl = s.getContainer().addTable();
        Table.TableHeader hdr = tbl.addTableHeader();
        hdr.addCell("$#wf.resources.allocated.wfId#$");
        hdr.addCell("$#wf.resources.allocated.taskId#$");
        hdr.addCell("$#wf.resources.allocated.taskPriority#$");

        // Adds one header column per resource id and returns the ids in the same order, which
        // requestsToRow relies on to align cells.
        List<String> resNames = resLabelsToRow(hdr, resManager);

        for (String wfInstanceId : map.keySet()) {

            List<IEwfTask> tasks = map.get(wfInstanceId);
            for (IEwfTask task : tasks) {
                // The instance id is resolved to its workflow id because the task link points into
                // the workflow configuration.
                EwfWorkflowRuntimeInstance wfInstance = component.getRunRegistry().getInstance(wfInstanceId);
                String wfId = wfInstance.getWorkflowId();

                Table.TableRow tr = tbl.addTableRow();
                tr.addCell().getContainer().add(makeWfLink(request, wfInstanceId));
                tr.addCell().getContainer().add(makeTaskLink(request, wfId, task.getId()));
                tr.addCell(task.getPriority());
                Map<String, Integer> demandMap = task.getResourcesDemand();
                // Null stats mean no cell in this table is ever marked as blocking.
                requestsToRow(tr, demandMap, resNames, null);
            }
        }
    }

    private void showWaiting(IWebRequest request, Container c, Map<String, EwfResourceStat> stats, IEwfResourcesManager resManager, IMessageResources res) {
        Section s = c.addSection("$#wf.resources.waitingForAllocationLabel#$", null);
        MultiHashMap<String, IEwfTask> map = resManager.getWaitingTaskMap();
        if (map.size() == 0) {
            s.getContainer().addText("$#wf.resources.noWaitingTasksLabel#$");
            return;
        }

        List<TaskEntry> entries = new ArrayList<TaskEntry>();
        // Flattens the multimap into one entry per task, so that tasks of different instances can
        // be sorted together.
        for (Map.Entry<String, IEwfTask> entry : map.entries()) {
            entries.add(new TaskEntry(entry.getKey(), entry.getValue()));
        }
        // Collections.sort is stable, so tasks of equal priority keep the multimap's iteration
        // order.
        Collections.sort(entries, TaskEntryPriorityComparator.INSTANCE);


        Table tbl = s.getContainer().addTable();
        Table.TableHeader hdr = tbl.addTableHeader();
        hdr.addCell("$#wf.resources.allocated.wfId#$");
        hdr.addCell("$#wf.resources.allocated.taskId#$");
        hdr.addCell("$#wf.resources.allocated.taskPriority#$");

        List<String> resNames = resLabelsToRow(hdr, resManager);

        for (TaskEntry te : entries) {
            Table.TableRow tr = tbl.addTableRow();

            EwfWorkflowRuntimeInstance instance = component.getRunRegistry().getInstance(te.workflowId);
            tr.addCell().getContainer().add(makeWfLink(request, te.workflowId));
            tr.addCell().getContainer().add(makeTaskLink(request, instance.getWorkflowId(), te.task.getId()));
            tr.addCell(te.task.getPriority());
            // Passing the stats map lets requestsToRow highlight demands that the free units
            // cannot currently meet.
            requestsToRow(tr, te.task.getResourcesDemand(), resNames, stats);

        }
    }

    private Link makeWfLink(IWebRequest request, String workflowInstanceId) {
        // Builds <prefix>wfRunning/<instanceId>; the label shows the instance id as it is.
        StringBuilder sb = new StringBuilder(request.getPathPrefix(true));
        sb.append("wfRunning").append("/");
        sb.append(workflowInstanceId);

        Link lnk = new Link(sb.toString());
        lnk.setLabel(workflowInstanceId);
        return lnk;
    }

    private Link makeTaskLink(IWebRequest request, String wfId, String taskId) {
        StringBuilder sb = new StringBuilder(request.getPathPrefix(true));
        sb.append("wfConfigs").append("/");
        // Each id is escaped as a single path element, giving
        // <prefix>wfConfigs/<wfId>/tasks/<taskId>/.
        sb.append(PathElementEscaper.escapeElement(wfId)).append("/");
        sb.append("tasks").append("/");
        sb.append(PathElementEscaper.escapeElement(taskId)).append("/");

        Link lnk = new Link(sb.toString());
        lnk.setLabel(taskId);
        return lnk;
    }

    /**
     * True only when the resource has a positive limit and its free units are below the demand;
     * missing stats, an unknown resource or a limit of zero or less never block. For example, max
     * 10, used 7 and amount 4 give free 3 < 4, so the cell is blocking.
     */
    private boolean isBlocking(String resourceName, Integer amount, Map<String, EwfResourceStat> stats) {
        if (stats == null || stats.isEmpty()) {
            return false;
        }
        EwfResourceStat stat = stats.get(resourceName);
        if (stat == null) {
            return false;
        }
        if (stat.getResourceInfo().getMaxUnits() <= 0) {
            return false;
        }
        int free = stat.getResourceInfo().getMaxUnits() - stat.getUnitsUsed();
        return free < amount;
    }

    /**
     * Reads the stats from the manager again instead of using doGet's array, so the columns
     * reflect the stats at this call; null stats give no resource columns.
     */
    private List<String> resLabelsToRow(Table.TableHeader hdr, IEwfResourcesManager resManager) {
        List<String> resNames = new ArrayList<String>();
        EwfResourceStat[] stats = resManager.getResourceStats();
        if (stats != null) {
            for (EwfResourceStat stat : stats) {
                resNames.add(stat.getResourceInfo().getId());
                hdr.addCell(stat.getResourceInfo().getId());
            }
        }
        return resNames;
    }

    /**
     * Emits exactly one cell per entry of resNames, in order, so each row matches the header; a
     * resource the task does not demand, or a null demand map, yields an empty cell.
     */
    private void requestsToRow(Table.TableRow tr, Map<String, Integer> request, List<String> resNames, Map<String, EwfResourceStat> stats) {
        for (String resName : resNames) {
            String value = "";
            boolean blocking = false;
            if (request != null) {
                Integer val = request.get(resName);
                if (val != null) {
                    value = val.toString();
                    blocking = isBlocking(resName, val, stats);
                }
            }
            Table.TableCell tc = tr.addCell(value);
            if (blocking) {
                tc.addCssClass("errorText");
            }
        }
    }

    private void showRefreshButton(Container c) {
        c.add(new FormSubmitButton("$#wf.generic.refresh#$"));
    }

    /**
     * Pairs a waiting task with the workflow instance id it was filed under in the waiting map.
     */
    private static final class TaskEntry {
        private String workflowId;
        private IEwfTask task;

        private TaskEntry(String id, IEwfTask task) {
            this.workflowId = id;
            this.task = task;
        }
    }

    // Orders entries by descending task priority.
    private static final class TaskEntryPriorityComparator implements Comparator<TaskEntry> {
        private static final TaskEntryPriorityComparator INSTANCE = new TaskEntryPriorityComparator();

        @Override
        public int compare(TaskEntry o1, TaskEntry o2) {
            return o2.task.getPriority() - o1.task.getPriority();
        }
    }
}
