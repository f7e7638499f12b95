/*
 * Declares the notification handler as a workflow server component, ordered 140 in that category
 * and offering the AdtNotificationHandler capability. init builds a
 * NotificationHandlerServerComponentInstance, passing it the server config, the logger and this
 * component as its config bean.
 */
package com.garnolor.adt.notification;

import com.garnolor.adt.scheduler.server.AbstractSchedulerServerComponent;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.annotations.ServerComponent;
import com.garnolor.dqc.model.annotations.ServerComponentCategory;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerComponentInstance;
import com.garnolor.dqc.server.config.IServerConfig;

@ServerComponent(category = @ServerComponentCategory("server.component.category.workflow"), order = 140)
public class NotificationHandlerServerComponent extends AbstractSchedulerServerComponent {

	public static final String CAPABILITY_NAME = "AdtNotificationHandler";

	@Override
	public String[] providedCapabilities() {
		return new String[] {CAPABILITY_NAME};
	}

	@Override
	public IServerComponentInstance init(IServerConfig serverConfig, ILogger logger) throws ConfigException {
		return new NotificationHandlerServerComponentInstance(serverConfig, logger, this);
	}

}
