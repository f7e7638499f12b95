/*
 * Runs the service mapper. start reads each file ending in ".serviceDefinition" directly in the
 * configured folder into a ServiceConfigBean, builds a ServiceMapperEngine from those beans, the
 * receivers and a debug record provider, starts it and, when a web console is found, registers two
 * pages for it. The configuration context made in start is passed to the engine and disposed in
 * stop, or at once when the engine cannot be built.
 */
package com.garnolor.adt.pme.server;

import com.garnolor.adt.internal.pme.beans.ServiceConfigBean;
import com.garnolor.adt.internal.pme.engine.PmeConfigContextImpl;
import com.garnolor.adt.internal.pme.engine.ServiceMapperEngine;
import com.garnolor.adt.pme.core.IPmeDebugLoggerConfig;
import com.garnolor.adt.pme.core.IPmeDebugRecordProvider;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.adt.pme.core.receivers.IPmeReceiver;
import com.garnolor.adt.pme.webconsole.ReceiversPage;
import com.garnolor.adt.pme.webconsole.RunningServicesPage;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.resources.local.PathException;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.services.BaseServerComponentInstance;
import com.garnolor.dqc.web.console.IWebConsole;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Running instance of the service mapper component.
 */
public class ServiceMapperComponentInstance extends BaseServerComponentInstance
{
	private IServerConfig serverConfig;
	private IWebConsole webConsole;
	private ServiceMapperEngine engine;
	private PmeConfigContextImpl context;
	private String configFolder;
	private IPmeDebugLoggerConfig debugLoggerConfig;
	private IPmeReceiver[] receivers;
	
	/**
	 * Takes the settings from the component bean and looks up the web console, which may be null;
	 * start then skips page registration.
	 */
	public ServiceMapperComponentInstance(IServerConfig serverConfig, ILogger logger, ServiceMapperComponent configBean)
		throws ConfigException	
	{
		super(configBean, logger);
    	webConsole = (IWebConsole)serverConfig.getServiceRegistry().findService(IWebConsole.class);
		this.serverConfig = serverConfig;
		this.receivers = configBean.getReceivers();
		this.configFolder = configBean.getConfigFolder();
		this.debugLoggerConfig = configBean.getDebugLogger();
	}
	
	@Override
	public void start() throws Exception
	{
		IFileSystem fs = serverConfig.getFileSystem();
		File configFolderFile;
		try
		{
			// Resolves the configured path through the server file system; a path it rejects
			// becomes a ConfigException with the cause attached.
			configFolderFile = fs.getFile(configFolder);
		} catch (PathException e)
		{
			throw new ConfigException("Problem with configFolder.",e);
		}
		if (!configFolderFile.isDirectory())
		{
			throw new ConfigException("Config folder '"+configFolder+"' is not existing directory.");
		}
		File[] configFiles = configFolderFile.listFiles(new FileFilter() {
			public boolean accept(File pathname)
			{
				// The suffix match is case-sensitive and only direct children are listed, so
				// "a.ServiceDefinition" or files in subfolders are not loaded.
				return pathname.getName().endsWith(".serviceDefinition");
			}
		});
		try
		{
			context = new PmeConfigContextImpl(serverConfig,getLogger(),configFolderFile.getAbsolutePath());
			// With no debug logger configured, the engine gets IPmeDebugRecordProvider.DUMMY in
			// place of a null provider.
			IPmeDebugRecordProvider debugRecordProvider = debugLoggerConfig == null ? IPmeDebugRecordProvider.DUMMY : debugLoggerConfig.createInstance(context);
			
			Collection<ServiceConfigBean> serviceConfigBeans = new ArrayList<ServiceConfigBean>();
			for (File configFile : configFiles)
			{
				ServiceConfigBean configBean = new ServiceConfigBean();
				try (InputStream is = new FileInputStream(configFile))
				{
					// Any failure while reading or binding one file stops the whole start with a
					// ConfigException naming that file; no service is skipped silently.
					BeanUtil.setUpBean(configBean,is);
					serviceConfigBeans.add(configBean);
					configBean.setConfigFile(configFile);
				} catch (Exception e)
				{
					throw new ConfigException("Service was not configured for '"+configFile.getPath()+"'.",e);
				}
			}
			
			engine = new ServiceMapperEngine(serviceConfigBeans,context,receivers,debugRecordProvider);
		} catch (PmeConfigException e)
		{
			// Releases the context created above when the debug provider or the engine throws a
			// PmeConfigException.
			if (context != null)
				context.dispose();
			throw new ConfigException("Problem when starting Service mapper.",e);
		}
		if (engine != null)
			engine.start();
		
		if (webConsole != null)
		{
			// Both pages get the same engine; each menu item's last argument matches the page
			// handler name registered just before it.
			webConsole.registerPageHandler("serviceMapperRunningServices", new RunningServicesPage(engine));
			webConsole.registerMenuItem("webconsole.service_mapper.service_mapper_category", "webconsole.service_mapper.service_mapper_running_services", "serviceMapperRunningServices");

			webConsole.registerPageHandler("serviceMapperReceivers", new ReceiversPage(engine));
			webConsole.registerMenuItem("webconsole.service_mapper.service_mapper_category", "webconsole.service_mapper.service_mapper_receivers", "serviceMapperReceivers");
		}
	}
	
	@Override
	public void stop() throws Exception
	{
		if (context != null)
			context.dispose();
	}
}
