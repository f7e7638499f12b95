/*
 * Renders script-based jobs for the web console, where both link methods add nothing, so these
 * jobs show no target link. Each concrete handler casts the config to its own job type and calls
 * the shared table builder. The builder attaches its table to the container before filling it and
 * returns it, so a subclass can append further rows.
 */
package com.garnolor.adt.scheduler.job.handler;

import com.garnolor.adt.scheduler.config.IJobExecConfig;
import com.garnolor.adt.scheduler.job.RunResultInfo;
import com.garnolor.adt.scheduler.job.RunScriptConfigBase;
import com.garnolor.adt.scheduler.job.RunShellScriptJob;
import com.garnolor.adt.scheduler.job.RunWinCmdJob;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.Table;

public abstract class ScriptJobPresentationHandler implements IJobPresentationHandler {

	@Override
	public void createTargetLinkContent(Container c, IJobExecConfig config, IWebRequest request) {
		// no link
	}
	
	@Override
	public void createTargetInstanceLinkContent(Container c, IJobExecConfig config, RunResultInfo info, IWebRequest request) {
		// no link
	}
	

	/**
	 * Adds three rows in order (job type, command, working directory) to a table that is already
	 * in the container, so any rows the caller adds later appear below them.
	 */
	public Table doCreateTargetDetailContent(Container c, RunScriptConfigBase config) {
		Table tbl = new Table();
		c.add(tbl);
		Table.TableRow tr = tbl.addTableRow();
		tr.addHeaderCell("$#sch.job.type.label#$");
		tr.addCell("$#sch.job.type.runshell#$");
		// command
		tr = tbl.addTableRow();
		tr.addHeaderCell("$#sch.job.runshell.command#$");
		tr.addCell(config.getCommand());
		// working directory
		tr = tbl.addTableRow();
		tr.addHeaderCell("$#sch.job.runshell.wrkdir#$");
		tr.addCell(config.getWorkingDir());
		return tbl;
	}

	public static class RunWinCmdPresentationHandler extends ScriptJobPresentationHandler  {
		/**
		 * The cast throws ClassCastException unless config is a RunWinCmdJob, which is the only
		 * class the factory registers this handler for.
		 */
		public void createTargetDetailContent(Container c, IJobExecConfig config, IWebRequest req) {
			// no params so far
			RunWinCmdJob runJob = (RunWinCmdJob)config;
			doCreateTargetDetailContent(c, runJob);
		}
	}
	
	public static class RunShellScriptPresentationHandler extends ScriptJobPresentationHandler {
		public void createTargetDetailContent(Container c, IJobExecConfig config, IWebRequest req) {
			RunShellScriptJob runJob = (RunShellScriptJob)config;
			// The interpreter row is added after the three shared rows, so it shows as the fourth
			// row of the table.
			Table tbl = doCreateTargetDetailContent(c, runJob);
			// interpreter
			Table.TableRow tr = tbl.addTableRow();
			tr.addHeaderCell("$#sch.job.runshell.interpreter#$");
			tr.addCell(runJob.getInterpreter());
		}
	}
}
