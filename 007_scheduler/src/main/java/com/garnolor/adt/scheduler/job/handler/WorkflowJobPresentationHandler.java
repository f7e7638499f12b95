/*
 * Renders a workflow job for the web console: a link to its workflow configuration, a link to the
 * workflow instance a run started, and a detail table. Each method casts the config to
 * WorkflowJob. Both links are built from the request's path prefix followed by the wfConfigs
 * segment.
 */
package com.garnolor.adt.scheduler.job.handler;

import com.garnolor.adt.scheduler.config.IJobExecConfig;
import com.garnolor.adt.scheduler.job.RunResultInfo;
import com.garnolor.adt.scheduler.job.WorkflowJob;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.console.PathElementEscaper;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.Link;
import com.garnolor.dqc.web.page.elements.Table;

/**
 * Presentation handler for workflow job.
 */
public class WorkflowJobPresentationHandler implements IJobPresentationHandler {

	@Override
	public void createTargetLinkContent(Container c, IJobExecConfig config, IWebRequest request) {
		String wfName = ((WorkflowJob)config).getWorkflow();
		// No link is added when the job names no workflow; for a workflow "daily" the target is
		// the path prefix followed by "wfConfigs/daily/".
		if (wfName != null) {
			Link link = c.addLink();
			StringBuilder sb = new StringBuilder();
			sb.append(request.getPathPrefix(true)).append("wfConfigs");
			sb.append("/").append(wfName).append("/");
			link.setLabel(wfName);
			link.setLinkTo(sb.toString());
		}
	}
	
	@Override
	public void createTargetInstanceLinkContent(Container c, IJobExecConfig config, RunResultInfo info, IWebRequest request) {
		WorkflowJob wfJob = (WorkflowJob)config;
		String id = info.getInvocatedActionId();
		// Runs that recorded no invoked action id get no instance link.
		if (id != null) {
			Link link = new Link();
			c.add(link);
			link.setLabel("WorkflowInstance: " + id);
			StringBuilder sb = new StringBuilder(request.getPathPrefix(true));
			sb.append("wfConfigs");
			// For workflow W and id 42 the target becomes the prefix followed by
			// "wfConfigs/W/results/42/", with both elements passed through the path escaper.
			sb.append("/").append(PathElementEscaper.escapeElement(wfJob.getWorkflow()));
			sb.append("/").append("results");
			sb.append("/").append(PathElementEscaper.escapeElement(id)).append("/");
			link.setLinkTo(sb.toString());
		}
	}
	
	public void createTargetDetailContent(Container c, IJobExecConfig config, IWebRequest request) {
		WorkflowJob wfJob = (WorkflowJob)config;
		// create a table with params
		Table tbl = c.addTable();
		// job type
		Table.TableRow tr = tbl.addTableRow();
		tr.addHeaderCell("$#sch.job.type.label#$");
		tr.addCell("$#sch.job.type.workflow#$");
		// workflow
		tr = tbl.addTableRow();
		tr.addHeaderCell("$#sch.job.workflow.header#$");
		tr.addCell(wfJob.getWorkflow());
		// variables
		tr = tbl.addTableRow();
		tr.addHeaderCell("$#sch.job.workflow.vars#$");
		// The variables are rendered inside this cell's container, so the nested table or the
		// no-variables text sits in the third row.
		Container ctr = tr.addCell().getContainer();
		WorkflowJob.Variable[] vars = wfJob.getVariables();
		// A null or empty variable array shows the no-variables text instead of a nested table.
		if (vars != null && vars.length > 0) {
			Table varTbl = ctr.addTable();
			// header 
			Table.TableHeader th = varTbl.addTableHeader();
			th.addCell("$#sch.job.workflow.var.name#$");
			th.addCell("$#sch.job.workflow.var.value#$");
			for (WorkflowJob.Variable var : vars) {
				tr = varTbl.addTableRow();
				tr.addCell(var.getName());
				tr.addCell(var.getValue());
			}
		} else {
			ctr.addText("$#sch.job.workflow.novars#$");
		}
	}
}
