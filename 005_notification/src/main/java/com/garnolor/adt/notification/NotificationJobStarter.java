/*
 * Runs a job for one batch of subscription events and reports when the run ends, so the batch can
 * be acknowledged. The constructor renders the batch into two job variables, a delimited string
 * and a JSON array. It also appends the batch's AckStatus to the subscription's chain under the
 * last event's ID. createJobExecutionContext injects the variables. run records the final result
 * in a volatile field that the ack thread polls through isFinished before it calls ack.
 */
package com.garnolor.adt.notification;

import com.garnolor.adt.notification.config.NotificationConfigBean;
import com.garnolor.adt.scheduler.IAdtSchedulerEnvironment;
import com.garnolor.adt.scheduler.JobStarter;
import com.garnolor.adt.scheduler.job.RunResult;
import com.garnolor.adt.scheduler.job.RunResultInfo;
import com.garnolor.adt.scheduler.model.IJobExecutionContext;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.mmm.external.events.client.Event;
import com.garnolor.mmm.external.events.client.Subscription;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.List;

public class NotificationJobStarter extends JobStarter<NotificationConfigBean> {
    private static final String VAR_NOTIFICATION_EVENTS = "ewf_NotificationEvents";
    private static final String VAR_NOTIFICATION_EVENTS_JSON = "ewf_NotificationEventsJson";
    /**
     * The mixin makes Jackson write OffsetDateTime values as their toString text instead of as an
     * object.
     */
    private static final ObjectMapper OBJECT_MAPPER =
            new ObjectMapper().addMixIn(OffsetDateTime.class, OffsetDateTimeMixin.class);

    private final ActiveSubscription activeSubscription;
    private final VarValue varEvents;
    private final VarValue varEventsJson;
    private final ActiveSubscription.AckStatus ackStatus;
    private volatile RunResultInfo runResultInfo;

    public NotificationJobStarter(ActiveSubscription as, IAdtSchedulerEnvironment environment, Subscription subscription, List<Event> events) {
        super(as.getJobInfo(), environment, null);
        this.activeSubscription = as;
        this.varEvents = VarValue.ofString(serializeEvents(events));
        this.varEventsJson = VarValue.ofString(serializeJsonEvents(events));
        // Requires a nonempty batch, since get(size - 1) throws on an empty list; onEvent only
        // passes nonempty batches.
        this.ackStatus = as.addAckStatus(events.get(events.size() - 1).getId());
    }

    /**
     * One record per event, separated by ';', with five fields separated by ',': id, timestamp,
     * status, type and entity ID. Null fields stay empty, so an event with ID 7 and only entity ID
     * x gives 7,,,,x.
     */
    private String serializeEvents(List<Event> events) {
        final StringBuilder sb = new StringBuilder();
        for (Event e : events) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            appendIf(sb, e.getId());
            sb.append(",");
            appendIf(sb, e.getTimestamp());
            sb.append(",");
            appendIf(sb, e.getEntityStatus());
            sb.append(",");
            appendIf(sb, e.getEntityType());
            sb.append(",");
            appendIf(sb, e.getEntityId());
        }
        return sb.toString();
    }

    private void appendIf(StringBuilder sb, Object o) {
        if (o != null) {
            sb.append(o);
        }
    }

    private static String serializeJsonEvents(List<Event> events) {
        try {
            return OBJECT_MAPPER.writeValueAsString(events);
        } catch (IOException e) {
            // Unchecked, so a serialization failure surfaces from the constructor.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected IJobExecutionContext createJobExecutionContext(long execId) {
        final IJobExecutionContext context = super.createJobExecutionContext(execId);
        context.addVariable(VAR_NOTIFICATION_EVENTS, varEvents);
        context.addVariable(VAR_NOTIFICATION_EVENTS_JSON, varEventsJson);
        return context;
    }

    @Override
    protected RunResultInfo run() throws Exception {
        RunResultInfo ri = null;
        try {
            ri = super.run();
            return ri;
        }
        finally {
            // If super.run threw, ri is still null. An ERROR result is stored so the ack thread
            // still sees a result, while the exception keeps propagating.
            if (ri == null) {
                ri = new RunResultInfo();
                ri.setState(RunResult.ERROR);
            }
            runResultInfo = ri;
        }
    }

    public boolean isFinished() {
        return runResultInfo == null ? false : runResultInfo.isFinished();
    }

    public void ack() {
        activeSubscription.ack(ackStatus);
    }

    private interface OffsetDateTimeMixin {
        @Override
        @JsonValue
        String toString();
    }
}
