package com.garnolor.adt.scheduler.console;

import com.garnolor.adt.scheduler.JobInfo;
import com.garnolor.adt.scheduler.server.SchedulerServerComponentInstance;
import com.garnolor.adt.web.filters.IEntryFilter;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.FormSubmitButton;
import com.garnolor.dqc.web.page.elements.Table;

import java.util.Date;
import java.util.List;

public class WfSchedulesStep
		extends AbstractWfSchedulesStep<SchedulerServerComponentInstance, JobInfo>
{
	private static final String RUNNOW_PREFIX = "runnow-";

	public WfSchedulesStep(SchedulerServerComponentInstance component)
	{
		super(component);
	}

	/**
	 * Column order must match the header and row cells: two empty cells stand in for the plan and
	 * next execution columns, which have no filters.
	 */
	protected void populateJobListFilterCells(Table.TableRow tr,
																						JobFilterBean filterBean, List<IEntryFilter<JobInfo>> filters)
	{
		tr.addCell();
		addDefaultJobListFilterCell(Cell.Id, tr, filterBean, filters);
		addDefaultJobListFilterCell(Cell.Target, tr, filterBean, filters);
		addDefaultJobListFilterCell(Cell.State, tr, filterBean, filters);
		addDefaultJobListFilterCell(Cell.LastExecuted, tr, filterBean, filters);
		tr.addCell();
		addDefaultJobListFilterCell(Cell.Description, tr, filterBean, filters);
		addDefaultJobListFilterCell(Cell.Actions, tr, filterBean, filters);
	}
	
	/**
	 * The plan column comes first and next execution sits after last executed; the row and filter
	 * methods follow the same order.
	 */
	protected void populateJobListHeaderCells(Table.TableHeader header)
	{
		header.addCell("$#sch.scheduling.plan#$");
		addDefaultJobListHeaderCell(Cell.Id, header);
		addDefaultJobListHeaderCell(Cell.Target, header);
		addDefaultJobListHeaderCell(Cell.State, header);
		addDefaultJobListHeaderCell(Cell.LastExecuted, header);
		header.addCell("$#sch.scheduling.nextexec#$");
		addDefaultJobListHeaderCell(Cell.Description, header);
		addDefaultJobListHeaderCell(Cell.Actions, header);
	}

	@Override
	protected void populateJobListCells(JobInfo job, Table.TableRow tr, IWebRequest request, IMessageResources res)
	{
		tr.addCell().setText(StringUtil.nvl(job.getSchedulingDefinition(), ""));
		addDefaultJobListCell(Cell.Id, job, tr, request, res);
		addDefaultJobListCell(Cell.Target, job, tr, request, res);
		addDefaultJobListCell(Cell.State, job, tr, request, res);
		addDefaultJobListCell(Cell.LastExecuted, job, tr, request, res);
		// Jobs with errors get an empty cell to keep the columns aligned.
		if (job.hasErrors())
		{
      // don't show
      tr.addCell();
		}
		else
		{
      // try to find execution schedule for this job
      Date nextSchedule = component.getSchedulerInterface().findNextScheduleFor(job.getScheduleId());
      // The date is null for jobs not in the queue, such as disabled ones or ones with no future
      // run.
      tr.addCell(DateUtil.formatUsDate(nextSchedule));
		}
		addDefaultJobListCell(Cell.Description, job, tr, request, res);
		addDefaultJobListCell(Cell.Actions, job, tr, request, res);
	}

	@Override
	protected void renderJobListActions(JobInfo job, Container container, IWebRequest request, IMessageResources res)
	{
		super.renderJobListActions(job, container, request, res);
		container.addText(" ");
		// The button name carries the job id after RUNNOW_PREFIX; processRunNow takes the id back
		// from the action id.
		container.add(new FormSubmitButton(RUNNOW_PREFIX + job.getScheduleId(), res.getMessage("sch.runnow")));
	}

	protected String getNoJobsText(IMessageResources res)
	{
		return "$#sch.noSchedules#$";
	}

	protected String getJobListSectionTitle(IMessageResources res)
	{
		return "$#sch.schedules.listing#$";
	}

	public String getLabel(Object element, IMessageResources res)
	{
		if (element instanceof SchedulerServerComponentInstance)
		{
			return "$#server.sch.schedulesLabel#$";
		}
		else if (element instanceof JobInfo)
		{
			return res.getMessage("server.sch.scheduleItemLabel", ((JobInfo) element).getScheduleId());
		}
		else
		{
			// Only the component and its jobs are labelled; any other element is rejected.
			throw new IllegalArgumentException("unexpected input object type " + (element != null ? element.getClass().getName() : "null"));
		}
	}

	@Override
	protected void processActions(String actionId, IWebRequest request, Container container, IMessageResources resources)
	{
		super.processActions(actionId, request, container, resources);
		// Run-now handling goes after the inherited actions; its return value is ignored.
		processRunNow(actionId, request, container, resources);
	}
	
	private boolean processRunNow(String actionId, IWebRequest request, Container container,
			IMessageResources resources)
	{
		if (actionId != null && actionId.startsWith(RUNNOW_PREFIX))
		{
			// Everything after "runnow-" is the job id, for example "runnow-daily" gives "daily".
			String jobId = actionId.substring(RUNNOW_PREFIX.length());
			String userName = request.getUserIdentity().getName();
			component.getSchedulerInterface().runNow(jobId, userName);
			return true;
		}
		return false;
	}
}
