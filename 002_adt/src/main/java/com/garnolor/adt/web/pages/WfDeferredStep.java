package com.garnolor.adt.web.pages;

import com.garnolor.adt.runtime.state.storage.DeferredWorkflowModel;
import com.garnolor.adt.web.WorkflowServerComponentInstance;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.console.WebConsoleUtils;
import com.garnolor.dqc.web.page.HierarchicalPageStepBase;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;

/**
 * First step of the deferred-runs page: lists the runs waiting in the deferred queue.
 */
public class WfDeferredStep extends HierarchicalPageStepBase {

	private final WorkflowServerComponentInstance component;

	public WfDeferredStep(WorkflowServerComponentInstance component) {
		this.component = component;
	}

	@Override
	public Object getObject(Object parentObject) {
		// The page is the list itself; there are no item steps.
		return parentObject;
	}

	@Override
	public String getLabel(Object element, IMessageResources res) {
		return "$#wf.deferred.page.label#$";
	}

	@Override
	public void doGet(Object element, IWebRequest request, Container container, IMessageResources res) {
		Section s = container.addSection("$#wf.deferred.page.label#$", null);
		DeferredWorkflowModel[] models = component.getDeferredWorkflowQueue().listDeferredWorkflows();
		// An empty queue shows a paragraph instead of a table with only a header.
		if (models.length == 0) {
			s.getContainer().addParagraph("$#wf.deferred.noRuns#$");
			return;
		}
		Table tbl = s.getContainer().addTable();
		tbl.addCssClass("gridTable");
		Table.TableHeader th = tbl.addTableHeader();
		// The running page's column labels are reused; header order must match the cells below.
		th.addCell("$#wf.running.tbl.instanceID#$");
		th.addCell("$#wf.running.tbl.wfId#$");
		th.addCell("$#wf.deferred.tbl.enqueued#$");
		th.addCell("$#wf.running.tbl.resumesId#$");
		th.addCell("$#wf.running.tbl.userName#$");
		for (DeferredWorkflowModel model : models) {
			Table.TableRow tr = tbl.addTableRow();
			tr.addCell(model.getWorkflowInstanceId());
			tr.addCell(model.getWorkflowId());
			// An empty cell is shown when the enqueued date cannot be formatted.
			tr.addCell(WebConsoleUtils.safeFormatDate(model.getEnqueued(), ""));
			tr.addCell(model.getResumeId());
			tr.addCell(model.getUsername());
		}
	}
}
