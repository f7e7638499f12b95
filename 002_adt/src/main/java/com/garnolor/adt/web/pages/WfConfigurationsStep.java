package com.garnolor.adt.web.pages;

import com.garnolor.adt.model.workflow.WorkflowEntry;
import com.garnolor.adt.web.WorkflowServerComponentInstance;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.console.PathElementEscaper;
import com.garnolor.dqc.web.console.WebConsoleUtils;
import com.garnolor.dqc.web.page.HierarchicalCollectionPageStepBase;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.Link;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;

/**
 * First step of the configurations page: lists the workflows the user may see; an item is one
 * workflow, with links to its results and tasks steps.
 */
public class WfConfigurationsStep extends HierarchicalCollectionPageStepBase {

	private final WorkflowServerComponentInstance component;

	public WfConfigurationsStep(WorkflowServerComponentInstance component) {
		this.component = component;
	}

	@Override
	public Object getObject(Object parentObject) {
		// This step shows the object it is given; single workflows are reached through
		// getCollectionObject.
		return parentObject;
	}

	@Override
	public String getLabel(Object element, IMessageResources res) {
		// An item page is labelled with its workflow id, the list page with the page label.
		if (element instanceof WorkflowEntry) {
			return ((WorkflowEntry) element).getId();
		}
		return "$#wf.configs.page.label#$";
	}

	@Override
	public void doGet(Object element, IWebRequest request, Container container, IMessageResources res) {
		Section s = container.addSection("$#wf.configs.page.label#$", null);
		Table tbl = s.getContainer().addTable();
		tbl.addCssClass("gridTable");
		Table.TableHeader th = tbl.addTableHeader();
		th.addCell("$#wf.configs.tbl.id#$");
		th.addCell("$#wf.configs.tbl.name#$");
		th.addCell("$#wf.configs.tbl.state#$");
		th.addCell("$#wf.configs.tbl.lastModified#$");
		for (WorkflowEntry we : component.getWorkflowEntries(true)) {
			// Workflows the user has no rights to are left out of the list.
			if (!component.userHasRights(we, request)) {
				continue;
			}
			Table.TableRow tr = tbl.addTableRow();
			// The id is escaped into the link path; getCollectionObject unescapes it, so both
			// sides must change together.
			tr.addCell().getContainer().add(link(WebConsoleUtils.makeEscapedPath(request.getPath(), we.getId()), we.getId()));
			// An entry without a workflow shows an empty name rather than failing the page.
			tr.addCell(we.getWorkflow() != null ? we.getWorkflow().getName() : "");
			tr.addCell(we.getState().name());
			// An empty cell is shown when the date cannot be formatted.
			tr.addCell(WebConsoleUtils.safeFormatDate(we.getLastModified(), ""));
		}
	}

	@Override
	public Object getCollectionObject(Object parentObject, String id) {
		// Reverses the escaping done when the list links were built.
		return component.getWorkflowEntry(PathElementEscaper.unescapeElement(id), false);
	}

	@Override
	public void doGetItem(Object element, IWebRequest request, Container container, IMessageResources res) {
		WorkflowEntry we = (WorkflowEntry) element;
		// Rights are checked again because the item path can be requested without going through
		// the list. Without them the page stays empty.
		if (!component.userHasRights(we, request)) {
			return;
		}
		Section s = container.addSection(we.getId(), null);
		Table tbl = s.getContainer().addTable();
		Table.TableRow tr = tbl.addTableRow();
		tr.addHeaderCell("$#wf.configs.tbl.state#$");
		tr.addCell(we.getState().name());
		tr = tbl.addTableRow();
		tr.addHeaderCell("$#wf.configs.tbl.messages#$");
		tr.addCell(we.getMessages().size());
		// Both links are relative to the item's path, so results and WfTasksStep.PAGE_ID resolve
		// as its child steps.
		s.getContainer().add(link(WebConsoleUtils.makeEscapedPath(request.getPath(), "results"), "$#wf.configs.link.results#$"));
		s.getContainer().addLineBreak();
		s.getContainer().add(link(WebConsoleUtils.makeEscapedPath(request.getPath(), WfTasksStep.PAGE_ID), "$#wf.configs.link.tasks#$"));
	}

	private static Link link(String to, String label) {
		Link l = new Link(to);
		l.setLabel(label);
		return l;
	}
}
