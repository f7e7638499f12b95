/*
 * Holds the settings of the service mapper server component: the folder with service definitions,
 * an optional debug logger configuration and the receivers. Through init it hands itself to a new
 * ServiceMapperComponentInstance, which reads these values and runs the service.
 */
package com.garnolor.adt.pme.server;

import com.garnolor.adt.pme.core.IPmeDebugLoggerConfig;
import com.garnolor.adt.pme.core.receivers.IPmeReceiver;
import com.garnolor.dqc.commons.annotations.DisableProtocol;
import com.garnolor.dqc.commons.annotations.FolderName;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.annotations.ServerComponent;
import com.garnolor.dqc.model.annotations.ServerComponentCategory;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerComponentInstance;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.services.BaseServerComponent;

/**
 * Implementation of PME service.
 */
@ServerComponent(category=
	@ServerComponentCategory(
		"server.component.category.server"
		),order=130
	)
public class ServiceMapperComponent extends BaseServerComponent
{
	private String configFolder;
	private IPmeDebugLoggerConfig debugLoggerConfig;
	private IPmeReceiver[] receivers;
	
	/**
	 * Required, and must name an existing folder; on start the instance loads each service
	 * definition file placed directly inside it.
	 */
	@Required
	@FolderName(existing=true)
	@DisableProtocol(resource=true)
	public String getConfigFolder() {
		return configFolder;
	}

	public void setConfigFolder(String configFolder) {
		this.configFolder = configFolder;
	}
	
	public IPmeDebugLoggerConfig getDebugLogger() {
		return debugLoggerConfig;
	}

	public void setDebugLogger(IPmeDebugLoggerConfig debugLogger) {
		this.debugLoggerConfig = debugLogger;
	}

	public IPmeReceiver[] getReceivers() {
		return receivers;
	}

	public void setReceivers(IPmeReceiver[] receivers) {
		this.receivers = receivers;
	}

	/**
	 * Declares that the component needs the WebConsole capability; the instance still checks its
	 * console lookup for null before registering pages.
	 */
	@Override
	public String[] requiredCapabilities()
	{
		return new String[] { "WebConsole" };
	}
	
	@Override
	public IServerComponentInstance init(IServerConfig serverConfig, ILogger logger) throws ConfigException
	{
		return new ServiceMapperComponentInstance(serverConfig,logger,this);
	}
}
