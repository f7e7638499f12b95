/*
 * Console page for the notification handler that extends the default job table with a leading
 * server-name column and two extra buttons. Restart appears for jobs in server error, and
 * unsubscribe for jobs the component reports as subscribed. Each button is named with a command
 * prefix followed by the schedule id. processActions strips the prefix and passes the id to the
 * component. The filter, header and row methods must add cells in the same order, or the columns
 * shift.
 */
package com.garnolor.adt.notification.console;

import com.garnolor.adt.notification.NotificationHandlerServerComponentInstance;
import com.garnolor.adt.notification.NotificationJobInfo;
import com.garnolor.adt.notification.config.NotificationConfigBean;
import com.garnolor.adt.scheduler.console.AbstractWfSchedulesStep;
import com.garnolor.adt.web.filters.IEntryFilter;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.FormSubmitButton;
import com.garnolor.dqc.web.page.elements.HtmlCode;
import com.garnolor.dqc.web.page.elements.Table;

import java.util.List;

/**
 * Console for Notification handler. Shows notification handler component and currently registered jobs.
 */
public class NotificationsStep extends AbstractWfSchedulesStep<NotificationHandlerServerComponentInstance, NotificationJobInfo> {
    private static final String CMD_RESTART_PREFIX = "restart-";
    private static final String CMD_UNSUBSCRIBE_PREFIX = "unsubscribe-";


    /**
     * Constructor.
     *
     * @param component component to be displayed on the page.
     */
    public NotificationsStep(NotificationHandlerServerComponentInstance component) {
        super(component);
    }

    @Override
    protected void populateJobListFilterCells(Table.TableRow tr, JobFilterBean filterBean, List<IEntryFilter<NotificationJobInfo>> filters) {
        // This empty cell lines up with the server column added first in the header and rows;
        // without it, every filter sits one column left.
        tr.addCell();
        addDefaultJobListFilterCell(Cell.Id, tr, filterBean, filters);
        addDefaultJobListFilterCell(Cell.Target, tr, filterBean, filters);
        addDefaultJobListFilterCell(Cell.State, tr, filterBean, filters);
        addDefaultJobListFilterCell(Cell.LastExecuted, tr, filterBean, filters);
        addDefaultJobListFilterCell(Cell.Description, tr, filterBean, filters);
        addDefaultJobListFilterCell(Cell.Actions, tr, filterBean, filters);

    }

    @Override
    protected void populateJobListHeaderCells(Table.TableHeader header) {
        header.addCell("$#not.tableCell.server#$");
        addDefaultJobListHeaderCell(Cell.Id, header);
        addDefaultJobListHeaderCell(Cell.Target, header);
        addDefaultJobListHeaderCell(Cell.State, header);
        addDefaultJobListHeaderCell(Cell.LastExecuted, header);
        addDefaultJobListHeaderCell(Cell.Description, header);
        addDefaultJobListHeaderCell(Cell.Actions, header);

    }

    @Override
    protected void populateJobListCells(NotificationJobInfo job, Table.TableRow tr, IWebRequest request, IMessageResources res) {
        NotificationConfigBean config = job.getConfigBean();
        // A job without a config bean passes null here and gets an empty server cell instead of
        // failing.
        tr.addCell().setText(StringUtil.nvl(config == null ? null : config.getServerName(), ""));
        addDefaultJobListCell(Cell.Id, job, tr, request, res);
        addDefaultJobListCell(Cell.Target, job, tr, request, res);
        addDefaultJobListCell(Cell.State, job, tr, request, res);
        addDefaultJobListCell(Cell.LastExecuted, job, tr, request, res);
        addDefaultJobListCell(Cell.Description, job, tr, request, res);
        addDefaultJobListCell(Cell.Actions, job, tr, request, res);
    }

    /**
     * Render problem messages rendering also button for restarting job.
     * @param job job to render messages for.
     * @param container container to add to.
     */
    @Override
    protected void renderProblemMessages(NotificationJobInfo job, Container container) {
        super.renderProblemMessages(job, container);

        if (job.isServerError()) {
            container.add(new HtmlCode("<br/>"));
            // The button name restart-<scheduleId> is what processActions later matches and strips
            // back to the schedule id.
            container.add(new FormSubmitButton(CMD_RESTART_PREFIX + job.getScheduleId(), "$#not.btn.restart#$"));
        }
    }

    @Override
    protected void renderJobListActions(NotificationJobInfo job, Container container, IWebRequest request, IMessageResources res) {
        super.renderJobListActions(job, container, request, res);
        // component is the page's component instance held by the base step; the unsubscribe button
        // is offered only while it reports the job subscribed.
        if (component.isJobSubscribed(job)) {
            container.add(new FormSubmitButton(CMD_UNSUBSCRIBE_PREFIX + job.getScheduleId(), "$#not.btn.unsubscribe#$"));
        }
    }

    @Override
    protected void processActions(String actionId, IWebRequest request, Container container, IMessageResources resources) {
        // Inherited actions run first. The two prefixes differ, so at most one branch fires; for
        // example, "unsubscribe-job7" calls unsubscribeJob("job7").
        super.processActions(actionId, request, container, resources);
        if (actionId != null && actionId.startsWith(CMD_RESTART_PREFIX)) {
            component.restartJob(actionId.substring(CMD_RESTART_PREFIX.length()));
        }
        if (actionId != null && actionId.startsWith(CMD_UNSUBSCRIBE_PREFIX)) {
            component.unsubscribeJob(actionId.substring(CMD_UNSUBSCRIBE_PREFIX.length()));
        }
    }

    @Override
    protected String getNoJobsText(IMessageResources res) {
        return "$#not.noHandlerDefined#$";
    }

    @Override
    protected String getJobListSectionTitle(IMessageResources res) {
        return "$#not.listingTitle#$";
    }

    @Override
    public String getLabel(Object element, IMessageResources res) {
        if (element instanceof NotificationHandlerServerComponentInstance) {
            return "$#not.listingLabel#$";
        } else if (element instanceof NotificationJobInfo) {
            // Job labels are the formatted not.itemLabel message with the schedule id inserted.
            return res.getMessage("not.itemLabel", ((NotificationJobInfo) element).getScheduleId());
        }
        // Any other element type, including null, is rejected, and the message names the actual
        // class or null.
        throw new IllegalArgumentException("unexpected input object type " + (element != null ? element.getClass().getName() : "null"));
    }
}
