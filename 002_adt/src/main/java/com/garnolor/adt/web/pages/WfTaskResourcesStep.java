/*
 * Adds a resources page below a running workflow instance: a grid that lists, per task, the
 * resource files the execution holds for it, with each file linked to a view of its content.
 * getObject must run first, since it stores the instance and its execution in fields that doGet
 * and doGetItem read. getCollectionObject turns a "<taskId>/<fileName>" id back into the matching
 * file and records the task name, which doGetItem then shows in its title, so page state lives in
 * the step object between these calls.
 */
package com.garnolor.adt.web.pages;

import com.garnolor.adt.core.IEwfExecution;
import com.garnolor.adt.core.IEwfExecutionWorkflow;
import com.garnolor.adt.core.IEwfTask;
import com.garnolor.adt.runtime.instance.EwfWorkflowRuntimeInstance;
import com.garnolor.adt.web.WorkflowServerComponentInstance;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.console.PathElementEscaper;
import com.garnolor.dqc.web.page.HierarchicalCollectionPageStepBase;
import com.garnolor.dqc.web.page.elements.Button;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.Link;
import com.garnolor.dqc.web.page.elements.PreformattedText;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;
import com.garnolor.dqc.web.page.elements.Text;
import com.garnolor.dqc.web.page.elements.grid.Grid;
import com.garnolor.dqc.web.page.elements.grid.HeaderRowPresenter;
import com.garnolor.dqc.web.page.elements.grid.IRowCreator;
import com.garnolor.dqc.web.page.elements.grid.IRowProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Comparator;

public class WfTaskResourcesStep extends HierarchicalCollectionPageStepBase {

    private static final String LBL_RESOURCES = "$#wf.bcrumb.resources#$";
    private EwfWorkflowRuntimeInstance execInstance = null;
    private IEwfExecution execution = null;
    private WorkflowServerComponentInstance component;
    /**
     * Set by getCollectionObject and read by doGetItem for the section title.
     */
    private String taskName;
    public static final String PAGE_ID = "resources";

    public WfTaskResourcesStep(WorkflowServerComponentInstance component) {

        this.component = component;
    }

    @Override
    public Object getObject(Object parentObject) {
        // Any other parent is rejected, so the step only works below a workflow runtime instance.
        if (!(parentObject instanceof EwfWorkflowRuntimeInstance)) {
            throw new IllegalStateException("invalid parameter type, EwfWorkflowRuntimeInstance");
        }
        this.execInstance = (EwfWorkflowRuntimeInstance) parentObject;
        // Cached because doGet builds its grid from this field and doGetItem checks isActive on
        // it, not on the element passed to them.
        this.execution = this.component.getRunRegistry().getInstanceExecution(this.execInstance);

        return execution;
    }

    @Override
    public String getLabel(Object element, IMessageResources res) {
        // The collection root gets the fixed breadcrumb label, and a single resource file gets its
        // file name.
        if (element instanceof IEwfExecution) {
            return LBL_RESOURCES;
        } else if (element instanceof File) {
            File f = (File) element;
            return f.getName();
        } else {
            throw new IllegalStateException("Unexpected object type");
        }
    }

    @Override
    public void doGet(Object element, IWebRequest request, Container container, IMessageResources res) {

        Grid g = new Grid();
        // The row provider reads tasks from the execution cached by getObject, not from the
        // element argument.
        g.setRowProvider(new TaskResourcesRowCreator(this.execution));
        g.setRowPresenter(new HeaderRowPresenter());
        Section s = new Section("$#wf.running.resources.taskListTitle#$");
        container.add(s);
        s.getContainer().add(g);
    }


    /////////////// Resources contents

    // The id has the form "<taskId>/<fileName>".
    @Override
    public Object getCollectionObject(Object parentObject, String id) {
        if (!(parentObject instanceof IEwfExecution)) {
            throw new IllegalStateException("Invalid parameter type (expected IEwfExecution)");
        }
        IEwfExecution execution = (IEwfExecution) parentObject;

        // Unescaping reverses the escaping applied when createRows built the links.
        String resPath = PathElementEscaper.unescapeElement(id);
        String[] parts = StringUtil.split(resPath, "/");
        // Anything other than exactly a task part and a file part, such as "a/b/c", yields null.
        if (parts == null || parts.length != 2) {
            return null;
        }

        // Stored before the file lookup, so it is set even when null is returned below.
        this.taskName = parts[0];
        File[] files = execution.listResourcesForTask(this.taskName);
        if (files == null || files.length == 0) {
            return null;
        }
        // Only a file already listed for that task is returned, matched by exact name.
        for (File file : files) {
            if (file.getName().equals(parts[1])) {
                return file;
            }
        }
        return null;
    }

    public void doGetItem(Object element, IWebRequest request, Container container, IMessageResources res) {
        File f = (File) element;
        Section s = new Section("$#wf.running.resources.contentTitle#$ " + this.taskName + " / " + f.getName());
        container.add(s);
        Container sectionContainer = s.getContainer();
        try {
            // The file is read as text into a preformatted block; a missing file surfaces as an
            // unchecked WrappingRuntimeException.
            sectionContainer.add(new PreformattedText(new BufferedReader(new FileReader(f))));
        } catch (FileNotFoundException e) {
            throw new WrappingRuntimeException(e);
        }
        // The refresh button, which reloads the page in the browser, is offered only while the
        // execution is active.
        if (this.execution.isActive()) {
            Button b = new Button("Refresh", "Refresh", "$#wf.running.btn.refresh#$");
            b.setAttribute("onclick", "location.reload();");
            sectionContainer.add(b);
        }

    }

    /**
     * Supplies the grid rows: one header row, then one row per task that has resource files.
     */
    private static class TaskResourcesRowCreator implements IRowProvider {

        private IEwfTask[] tasks;
        private IEwfExecution execution;

        private TaskResourcesRowCreator(IEwfExecution execution) {
            this.execution = execution;
            IEwfExecutionWorkflow workflow = execution.getWorkflow();
            this.tasks = workflow.getTasks();
            // Sorts the array returned by getTasks in place by task id, so the table lists tasks
            // in id order.
            Arrays.sort(this.tasks, new Comparator<IEwfTask>() {
                public int compare(IEwfTask o1, IEwfTask o2) {
                    return o1.getId().compareTo(o2.getId());
                }

            });
        }

        public void createRows(IRowCreator rc) {
            // With no tasks even the header row is omitted; with tasks but no files, only the
            // header row appears.
            if (tasks == null || tasks.length == 0) {
                return;
            }
            Table.TableRow tr = rc.createRow();
            tr.addHeaderCell("$#wf.running.tbl.taskID#$");
            tr.addHeaderCell("$#wf.running.tbl.resources#$");
            for (IEwfTask task : tasks) {
                File[] files = execution.listResourcesForTask(task.getId());
                // Tasks without resource files get no row.
                if (files == null || files.length == 0) {
                    continue;
                }
                tr = rc.createRow();
                tr.addCell(task.getId());
                Container c = tr.addCell().getContainer();
                boolean first = true;
                for (File f : files) {
                    if (first) {
                        first = false;
                    } else {
                        // The separator goes before every link except the first.
                        c.add(new Text(" | "));
                    }
                    // Task id and file name are escaped together as one path element, plus a
                    // trailing slash, forming the relative link that getCollectionObject decodes;
                    // task t1 and file out.log give the escaped form of "t1/out.log" followed by
                    // "/".
                    String to = PathElementEscaper.escapeElement(task.getId() + "/" + f.getName()) + "/";
                    Link link = new Link(to);
                    link.setLabel(f.getName());
                    c.add(link);
                }
            }
        }
    }

}
