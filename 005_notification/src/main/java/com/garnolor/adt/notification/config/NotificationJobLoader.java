/*
 * Adapts the generic scheduler job loader to notification handlers. It supplies the config file
 * extension, the expected root element name, and factories for the config bean and job info that
 * the base loader calls while loading. The loader must be built with a NotificationEnvironment.
 */
package com.garnolor.adt.notification.config;

import com.garnolor.adt.notification.NotificationJobInfo;
import com.garnolor.adt.notification.server.NotificationEnvironment;
import com.garnolor.adt.scheduler.IAdtSchedulerEnvironment;
import com.garnolor.adt.scheduler.config.AbstractJobLoader;
import com.garnolor.adt.scheduler.persister.IRunResultPersister;

/**
 * Class responsible for notification job loader.
 */
public class NotificationJobLoader extends AbstractJobLoader<NotificationConfigBean, NotificationJobInfo> {
    private static final String FILE_EXTENSION = "noth";
    private static final String ROOT_NODE_NAME = "notificationHandler";


    /**
     * Constructor
     *
     * @param env              reference to environment.
     * @param resultPersister  persister of run results
     */
    public NotificationJobLoader(IAdtSchedulerEnvironment env, IRunResultPersister resultPersister) {
        super(env, resultPersister);
    }

    @Override
    protected String getConfigFileExtension() {
        return FILE_EXTENSION;
    }

    @Override
    protected NotificationJobInfo createJobInfo(String scheduleId) {
        // accessor and resultPersister come from the base loader; the cast throws
        // ClassCastException if env is not a NotificationEnvironment.
        return new NotificationJobInfo(scheduleId, accessor, resultPersister, (NotificationEnvironment) env);
    }

    @Override
    protected NotificationConfigBean createConfigBean() {
        return new NotificationConfigBean();
    }

    @Override
    protected String getRootElementName() {
        return ROOT_NODE_NAME;
    }

}
