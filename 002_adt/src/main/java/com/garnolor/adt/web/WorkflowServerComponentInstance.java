/*
 * Hosts the workflow engine as a server component: the constructor checks the license and
 * publishes a workflow invocation service and an RPC service, and start() builds everything else.
 * start() resolves the server root, creates the resources manager and the environment of named
 * workflow sources, then the run registry, the HTTP run handler, the state storage, the deferred
 * queue and the optional web console pages, in that order. Workflow definitions are held per
 * source in an EntityCache keyed by source id and filled from .ewf files; resyncing a cache marks
 * updated or dropped workflows as changed in the run registry. Lifecycle events reach configured
 * listeners through a proxy that logs their failures instead of rethrowing them. Most getters
 * return null until start() has run, and the cache map is only filled there.
 */
package com.garnolor.adt.web;

import com.garnolor.adt.config.EwfVariables;
import com.garnolor.adt.core.EwfNamedPathInfo;
import com.garnolor.adt.core.EwfNamedSource;
import com.garnolor.adt.core.EwfNamedSourceTools;
import com.garnolor.adt.core.IEwfEnvironment;
import com.garnolor.adt.core.IEwfExecution;
import com.garnolor.adt.core.IEwfHostInfo;
import com.garnolor.adt.core.IEwfNamedSource;
import com.garnolor.adt.internal.core.resource.IEwfResourcesManager;
import com.garnolor.adt.internal.core.resource.impl.EwfResourcesManager;
import com.garnolor.adt.internal.core.runtime.IEwfTaskPlannerListener;
import com.garnolor.adt.model.workflow.WorkflowEntry;
import com.garnolor.adt.model.workflow.WorkflowState;
import com.garnolor.adt.runtime.EwfHostInfo;
import com.garnolor.adt.runtime.EwfProcessor;
import com.garnolor.adt.runtime.IWorkflowInvocationService;
import com.garnolor.adt.runtime.WorkflowInvocationInfo;
import com.garnolor.adt.runtime.cache.EntityCache;
import com.garnolor.adt.runtime.cache.IEntityCacheOperationsProvider;
import com.garnolor.adt.runtime.http.EwfHttpRequestHandler;
import com.garnolor.adt.runtime.instance.DeferredWorkflowQueue;
import com.garnolor.adt.runtime.instance.WorkflowRuntimeInstanceRegistry;
import com.garnolor.adt.runtime.listeners.IEwfComponentListener;
import com.garnolor.adt.runtime.state.storage.DeferredWorkflowModel;
import com.garnolor.adt.runtime.state.storage.IStateStorageProvider;
import com.garnolor.adt.services.IRemoteWorkflowService;
import com.garnolor.adt.services.RpcWorkflowService;
import com.garnolor.adt.tools.EwfFileTools;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.adt.web.pages.WorkflowsConfigsPage;
import com.garnolor.adt.web.pages.WorkflowsDeferredRunPage;
import com.garnolor.adt.web.pages.WorkflowsResourcesPage;
import com.garnolor.adt.web.pages.WorkflowsRunningPage;
import com.garnolor.dqc.commons.event.ListenerCollection;
import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.license.EffectiveLicense;
import com.garnolor.dqc.commons.license.LicenseManager;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.model.environment.IObjectStorageContext;
import com.garnolor.dqc.model.internal.modelimpl.DefaultObjectStorageContext;
import com.garnolor.dqc.model.internal.modelimpl.config.PathVariable;
import com.garnolor.dqc.model.licenses.CoreLicenseManagerProvider;
import com.garnolor.dqc.processor.bin.config.IRuntimeConfigurationSupport;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.resources.local.PathException;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.interfaces.to.PathVariableTO;
import com.garnolor.dqc.server.services.BaseServerComponentInstance;
import com.garnolor.dqc.web.IHttpDispatcher;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.console.IWebConsole;

import java.io.File;
import java.io.FilenameFilter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Server component instance that offers the workflow capability and depends on the HTTP server;
 * state built in start() is torn down in reverse by stop().
 */
public class WorkflowServerComponentInstance extends BaseServerComponentInstance {

	/**
	 * Sole capability advertised by getProvidedCapabilities.
	 */
	public static final String CAPABILITY_NAME = "WorkflowServices";

	
	/**
	 * Storage Provider.
	 */
	private IStateStorageProvider stateStorageProvider;
    
	/**
	 * Path of the workflow run endpoint.
	 */
	public static final String RUN_WORKFLOW_PATH = "/runWorkflow";

	/**
	 * File extension of workflow definitions.
	 */
	public static final String WORKFLOW_EXTENSION = "ewf";

	/**
	 * Server configuration.
	 */
	private IServerConfig serverConfig;
	
	/**
	 * Source of every setting this component reads: HTTP listener name, listeners, sources,
	 * folders and the state storage provider.
	 */
	private final WorkflowServerComponent configBean;
	
	/**
	 * Resources manager. 
	 */
    private IEwfResourcesManager resourcesManager;

	
	/**
	 * Server environment.
	 */
	private IEwfEnvironment environment;

	/** root path in the server for resolving relative paths */
	private File serverRoot;

	/**
	 * Set in start() from the local host name, its address and the configured server port; null
	 * before that.
	 */
	private IEwfHostInfo hostInfo;
	
	/**
	 * Created in start(); launches, stops and tracks workflow instances and is told about changed
	 * definitions by syncWorkflowsFolder.
	 */
	private WorkflowRuntimeInstanceRegistry runRegistry;

	/**
	 * Created in start() only after the state storage provider has been initialized, since it
	 * reads from that provider.
	 */
	private DeferredWorkflowQueue deferredQueue;
	
	@Override
	public String[] getProvidedCapabilities() {
		return new String[] {CAPABILITY_NAME};
	}

	
	@Override
	public String[] getRequiredCapabilities() {
		// start() throws if no IHttpDispatcher service can be found.
		return new String[] { "HttpServer" };
	}
	
	@Override
	public String[] getOptionalCapabilities() {
		// When no IWebConsole service is registered, start() skips page and menu registration.
		return new String[] { "WebConsole" };
	}
	

	/**
	 * Assigned only on the licensed path of the constructor; the other path throws, so a
	 * constructed instance always has a proxy.
	 */
	private final SafeComponentListenerProxy listenersProxy;
	
	/**
	 * Fails with a localized ConfigException when there is no effective license or it lacks the
	 * workflow execution option. Otherwise it registers the invocation service in the service
	 * registry and, sharing that same object, an RPC service in the naming container.
	 */
	public WorkflowServerComponentInstance(IServerConfig serverConfig, ILogger logger, WorkflowServerComponent configBean) throws ConfigException {
		super(configBean, logger);
		this.configBean = configBean; 
		this.stateStorageProvider = configBean.getStateStorageProvider();
		
		this.serverConfig = serverConfig;
		LicenseManager lManager = CoreLicenseManagerProvider.getDefaultInstance();
		EffectiveLicense lic = lManager.getEffectiveLicense();
		if (lic != null && lic.allowsOption(EwfProcessor.OPTION_EXECUTION_WORKFLOW)) {
			ServiceRegistry srvRegistry = serverConfig.getServiceRegistry();
			WorkflowInvocationService invocationService = new WorkflowInvocationService(this);
			srvRegistry.registerService(IWorkflowInvocationService.class, invocationService);
			
			// Must come after configBean is assigned, because the proxy reads the configured
			// listeners through getComponentListeners().
			this.listenersProxy = new SafeComponentListenerProxy(this);
			// register RPC workflow service
			serverConfig.getNamingContainer().registerService(IRemoteWorkflowService.class, new RpcWorkflowService(this, invocationService));
			
		} else {
			IMessageResources ress = PluginConfiguration.getInstance().getMessageResources();
		    throw new ConfigException(ress.getMessage("wf.license.workflowNotLicensed"));
		}
	}
	
	/**
	 * Callers get the proxy, so calling it never throws from a listener.
	 */
	public IEwfComponentListener locateSafeListenersProxy() {
		return this.listenersProxy;
	}
	
	
	/**
	 * Listeners added here join those copied from the configuration; the returned handle removes
	 * exactly this listener from the same collection.
	 */
	public ListenerRegistration addComponentListener(IEwfComponentListener listener) {
		listenersProxy.listenersCollection.addListener(listener);
		return new ListenerRegistration() {
			
			@Override
			public void remove() {
				listenersProxy.listenersCollection.removeListener(listener);
				
			}
		};
	}
	
	public IEwfResourcesManager getResourcesManager() {
		return resourcesManager;
	}

	
	/**
	 * Fans each lifecycle callback out through the ListenerCollection proxy. The whole dispatch
	 * sits in one try block, so any Throwable raised during it is logged as a warning and never
	 * reaches the caller.
	 */
	private static class SafeComponentListenerProxy implements IEwfComponentListener {

		private ListenerCollection<IEwfComponentListener> listenersCollection = new ListenerCollection(IEwfComponentListener.class);
		
		private ILogger logger;
		
		/**
		 * Copies the listeners configured in the bean; a null array simply leaves the collection
		 * empty.
		 */
		private SafeComponentListenerProxy(WorkflowServerComponentInstance component) {
			IEwfComponentListener[] listeners = component.getComponentListeners();
			if (listeners != null) {
				for (IEwfComponentListener listener : listeners) {
					this.listenersCollection.addListener(listener);
				}
			}
			this.logger = component.getLogger();
		}
		
		@Override
		public void onComponentStart(IEwfEnvironment environment) {
			try {
				((IEwfComponentListener)listenersCollection.getProxy()).onComponentStart(environment);
			} catch (Throwable t) {
				logger.warn("EWF Component Listener problem in 'onComponentStart()'", t);
			}
		}

		@Override
		public void onComponentStop() {
			try {
				((IEwfComponentListener)listenersCollection.getProxy()).onComponentStop();
			} catch (Throwable t) {
				logger.warn("EWF Component Listener problem in 'onComponentStop()'", t);
			}
		}

		@Override
		public void onInstanceFinish(IEwfExecution instance ) {
			try {
				((IEwfComponentListener)listenersCollection.getProxy()).onInstanceFinish(instance);
			} catch (Throwable t) {
				logger.warn("EWF Component Listener problem in 'onInstanceFinish()'", t);
			}		
		}

		@Override
		public void onInstanceStart(IEwfExecution instance) {
			try {
				((IEwfComponentListener)listenersCollection.getProxy()).onInstanceStart(instance);
			} catch (Throwable t) {
				logger.warn("EWF Component Listener problem in 'onInstanceStart()'", t);
			}
		}		
	} 
	
	public IEwfHostInfo getHostInfo() {
		return hostInfo;
	}

	@Override
	public void start() throws Exception {
		final ServiceRegistry srvRegistry = this.serverConfig.getServiceRegistry();
		
        try {
            // Relative paths for sources and resources are later resolved against this normalized
            // "." of the server file system; a PathException is rethrown unchecked.
            this.serverRoot = FilesystemUtils.normalizePath(this.serverConfig.getFileSystem().getFile("."));
        } catch (PathException e) {
            throw new WrappingRuntimeException(e);
        }
		
		// START RESOURCES MANAGER
        this.resourcesManager = new EwfResourcesManager();
        // Initialized before the environment is built, because the environment registers this
        // manager as a service.
        this.resourcesManager.initialize(this.serverConfig.getResources());
        

		// INITIALIZE SERVER ENVIRONMENT
        this.environment = new EwfServerEnvironment(this.configBean, this.serverConfig, this.serverRoot, this.resourcesManager);
		
		this.runRegistry = new WorkflowRuntimeInstanceRegistry(this);
		
		// Host lookup may throw, which also aborts start().
		InetAddress localHost = InetAddress.getLocalHost();
		this.hostInfo = new EwfHostInfo(localHost.getHostName(), localHost.getHostAddress(), this.serverConfig.getServerPort());
		
		IHttpDispatcher dispatcher = (IHttpDispatcher)srvRegistry.findService(IHttpDispatcher.class);
		if (dispatcher == null) {
			throw new RuntimeException("Cannot find HttpDispatcher service");
		}
		
		// Only checks that the name is not blank; the handler below is registered under the
		// configured value as given, not the trimmed copy.
		String httpListenerName = StringUtil.trimToNull(this.configBean.getHttpListener());
		if (httpListenerName == null) {
			throw new IllegalStateException("Workflow configuration does not define HTTP listener name");
		}
		
		dispatcher.addHandler(RUN_WORKFLOW_PATH, false, new EwfHttpRequestHandler(this), this.configBean.getHttpListener());
		
		// The provider comes from the config bean or setStateStorageProvider and must be present
		// by this point.
		if(stateStorageProvider == null){
			throw new IllegalStateException("attribute 'stateStorageProvider' must be defined");
		}
		// Initialized with this component before the deferred queue is created on top of it.
		stateStorageProvider.initialize(this);
		
		this.deferredQueue = new DeferredWorkflowQueue(stateStorageProvider, this.getLogger());
		this.deferredQueue.initialize();
		
		IWebConsole webConsole = (IWebConsole)srvRegistry.findService(IWebConsole.class);
		if (webConsole != null) {
			webConsole.registerPageHandler("wfConfigs", new WorkflowsConfigsPage(this));
			webConsole.registerPageHandler("wfRunning", new WorkflowsRunningPage(this));
			webConsole.registerPageHandler("wfResources", new WorkflowsResourcesPage(this));
			webConsole.registerPageHandler("wfDeferred", new WorkflowsDeferredRunPage(this));
			
			webConsole.registerMenuItem("wc.menu.group.workflows", "wc.menu.workflows.configurations", "wfConfigs/");
			webConsole.registerMenuItem("wc.menu.group.workflows", "wc.menu.workflows.running", "wfRunning/");
			webConsole.registerMenuItem("wc.menu.group.workflows", "wc.menu.workflows.resources", "wfResources/");
			webConsole.registerMenuItem("wc.menu.group.workflows", "wc.menu.workflows.deferred", "wfDeferred/");
		}
		
		// initialize entity caches for workflow sources
		for (IEwfNamedSource ws : this.environment.listSources()) {
			EntityCache<File, WorkflowEntry> cache = 
					new EntityCache<File, WorkflowEntry>(
							"WF Defs[source:" + ws.getId() + "]",
							new WfDefOperationsProvider(ws.getId(), ws.getPath(), this.environment),
							this.getLogger());
			this.wfCachesById.put(ws.getId(), cache);
			cache.sync();
		}
		
		// Stored instances are restored before listeners hear onComponentStart, deferred runs are
		// checked after that, and the resources manager is started last.
		runRegistry.synchronizeStoredInstances();
		listenersProxy.onComponentStart(environment);
		runRegistry.checkRunDeferred();
		
		this.resourcesManager.start();
	}

	
	@Override
	public void stop() throws Exception {
		// Listeners are told first, then running instances are disposed, then resources are
		// stopped.
		listenersProxy.onComponentStop();
		this.runRegistry.dispose();
		this.resourcesManager.stop();
	}

	
	public IEwfComponentListener[] getComponentListeners() {
		return this.configBean.getComponentListeners();
	}
	

	public IStateStorageProvider getStateStorageProvider() {
		return this.stateStorageProvider;
	}
	
	public void setStateStorageProvider(IStateStorageProvider stateStorageProvider) {
		this.stateStorageProvider = stateStorageProvider;
	}

	public DeferredWorkflowQueue getDeferredWorkflowQueue() {
		return deferredQueue;
	}
	
	/**
	 * Resyncs the cache of every configured source; each source id has a cache created in start().
	 */
	public void syncWorkflowSources() {
		for (IEwfNamedSource ws : this.environment.listSources()) {
			syncWorkflowsFolder(this.wfCachesById.get(ws.getId()));
		}
	}
	
	/**
	 * Collects the ids reported as updated or dropped during one sync and marks each as changed
	 * only after the sync has finished. Both kinds are handled the same way.
	 */
	private void syncWorkflowsFolder(EntityCache<File, WorkflowEntry> wfCache) {
		final List<String> invalid = new ArrayList<String>();
		final List<String> updated = new ArrayList<String>();
		wfCache.sync(new EntityCache.IEntrySyncEventsHandler<WorkflowEntry>() {
			
			public void onEntryDropped(WorkflowEntry entry) {
				invalid.add(entry.getId());
			}
							
			public void onEntryUpdated(WorkflowEntry entry) {
				updated.add(entry.getId());
			}
			
		});
		
		for (String up : updated) {
			this.runRegistry.markConfigChanged(up);
		}
		
		for (String dropped : invalid) {
			this.runRegistry.markConfigChanged(dropped);
		}		
	}
	
	/** cache of WF definitions by their IDs */
	private final Map<String, EntityCache<File, WorkflowEntry>> wfCachesById 
								= new HashMap<String, EntityCache<File, WorkflowEntry>>();

	/**
	 * With refresh, every source is resynced first. Entries are concatenated in the order returned
	 * by listSources, which follows HashMap iteration and is unspecified.
	 */
	public WorkflowEntry[] getWorkflowEntries(boolean refresh) {
		if (refresh) {
			syncWorkflowSources();
		}
		Collection<WorkflowEntry> vset = new ArrayList<WorkflowEntry>();
		for (IEwfNamedSource ws : this.environment.listSources()) {
			EntityCache<File, WorkflowEntry> cache = this.wfCachesById.get(ws.getId());
			vset.addAll(cache.getStorages());
		}
		
		return vset.toArray(new WorkflowEntry[vset.size()]);		
	}

	public WorkflowEntry getWorkflowEntry(String id, boolean refresh) {
		// Splits the id into a source id and a name; an id that cannot be resolved yields null.
		EwfNamedPathInfo pi = EwfNamedSourceTools.splitWfPath(this.environment, id);
		if (pi == null) {
			return null;
		}
		EntityCache<File, WorkflowEntry> cache = this.wfCachesById.get(pi.getSourceId());
		if (refresh) {
			syncWorkflowsFolder(cache);
		}
		// The cache is keyed by file name, matching WfDefOperationsProvider.getEntryId.
		return cache.getStorage(pi.getName());
	}
	
	/**
	 * Tells an EntityCache how to enumerate one source folder: entries are .ewf files, the id is
	 * the file name, the version is the last-modified time, and each entry becomes a WorkflowEntry
	 * bound to that folder and source id.
	 */
	private static class WfDefOperationsProvider implements IEntityCacheOperationsProvider<File, WorkflowEntry> {
		private final File workflowDir;
		private final IEwfEnvironment env;
		private final String sourceId;
		
		private WfDefOperationsProvider(String sourceId, File workflowDir, IEwfEnvironment env) {
			this.workflowDir = workflowDir;
			this.env = env;
			this.sourceId = sourceId;
		}
		
		public void visit(IEntryVisitor<File> visitor) {
			// Accepts only names whose extension, as read by FilesystemUtils, equals
			// WORKFLOW_EXTENSION.
			String[] files = workflowDir.list(new FilenameFilter() {
				
				public boolean accept(File dir, String name) {
					return WORKFLOW_EXTENSION.equals(FilesystemUtils.readFileExtension(name));
				}
			});
			
			for (String file : files) {
				visitor.visit(new File(workflowDir, file));
			}			
		}

		public Long getLastModificationTime(File entry) {
			// Per java.io.File, a missing file reports 0.
			return entry.lastModified();
		}

		public String getEntryId(File entry) {
			return entry.getName();
		}

		public WorkflowEntry createEntry(File entry) {
			return new WorkflowEntry(this.workflowDir, this.sourceId, entry.getName(), this.env);
		}
	}

	/**
	 * Handle returned by addComponentListener to undo that registration.
	 */
	public interface ListenerRegistration {
		public void remove();
	}
	
	
	/**
	 * Checks whether user has rights for running/stopping a workflow.
	 * 
	 * @param wfe workflow to be checked
	 * @param request current HTTP request
	 * @return <code>true</code> if action is allowed
	 */
	public boolean userHasRights(WorkflowEntry wfe, IWebRequest request) {
		// A blank or missing role, or a workflow file that did not load, means no restriction;
		// otherwise the request needs an identity that holds the role.
		String wfRole = wfe.getWorkflow() == null ? null : StringUtil.trimToNull(wfe.getWorkflow().getRole());
		if (wfRole != null) {
			IIdentity ui = request.getUserIdentity();
			// The untrimmed role is passed to hasRole; trimming only decides whether any
			// restriction applies.
			return (ui != null) && ui.hasRole(wfe.getWorkflow().getRole());
		}
		return true;
	}
	
	public WorkflowRuntimeInstanceRegistry getRunRegistry() {
		return runRegistry;
	}
	
	/**
	 * Bridges external callers to the run registry and deferred queue; it is registered both as a
	 * service and behind the RPC service.
	 */
	public class WorkflowInvocationService implements IWorkflowInvocationService, IWorkflowQueueService {
		
		private WorkflowServerComponentInstance component;
		
		public WorkflowInvocationService(WorkflowServerComponentInstance component) {
			this.component = component;
		}

		/**
		 * Refreshes the matching source cache, then answers NOT_FOUND, INVALID when the state is
		 * not OK, or ERROR when inputs are missing, and only otherwise launches. Example: declared
		 * inputs a and b with variables holding only a gives ERROR "Missing workflow-variables
		 * definition for: b".
		 */
		@Override
		public WorkflowInvocationInfo runWorkflow(String workflowName, Map<String, VarValue> variables,
				IEwfTaskPlannerListener plannerListener,
				String userName) {
			WorkflowEntry we = component.getWorkflowEntry(workflowName, true);
			if(we == null) {
				return new WorkflowInvocationInfo(null, WorkflowInvocationInfo.WorkflowInvocationState.NOT_FOUND);
			}
			
			if (we.getState() != WorkflowState.OK) {
				return new WorkflowInvocationInfo(null, WorkflowInvocationInfo.WorkflowInvocationState.INVALID, "Workflow cannot be run since it is in invalid state ('ERROR')");
			}
			EwfVariables.EwfInputVariable[] inVars = we.getWorkflow().getInputVariableDefinitions();
			
			List<String> unmappedInVars = findUnmappedInputVars(inVars, variables);
			if (unmappedInVars.size() > 0) {
				return new WorkflowInvocationInfo(null, WorkflowInvocationInfo.WorkflowInvocationState.ERROR, composeMissingVarsMessage(unmappedInVars));
			}
			
			return component.getRunRegistry().launchWorkflow(we, userName, variables, true, plannerListener);
			
		}
		
		@Override
		public void stopWorkflow(String workflowInstanceId) {
			component.getRunRegistry().stopWorkflowInstance(workflowInstanceId);
		}
		
		@Override
		public boolean removeDeferred(String wfId) {
			// Uses the queue created in start(), so it requires start() to have run.
			return component.deferredQueue.removeQueuedWorkflowInstance(wfId);
		}
		
		@Override
		public DeferredWorkflowModel[] getDeferredWorkflowsQueue() {
			return component.deferredQueue.listDeferredWorkflows();
		}
		
		public boolean supportNamedSources() {
			return true;
		}

		@Override
		public boolean supportParallel() {
			return true;
		}
	};
	
	/**
	 * Checks key presence only, so an input mapped to a null value counts as defined. A null or
	 * empty declaration array yields an empty list.
	 */
	private List<String> findUnmappedInputVars(EwfVariables.EwfInputVariable[] inputVars, Map<String,VarValue> definedVars) {
		List<String> unset = new ArrayList<String>();
		
		if ((inputVars != null) && (inputVars.length > 0)) {
			for (EwfVariables.EwfInputVariable inVar : inputVars) {
				if (!definedVars.containsKey(inVar.getName())) {
					unset.add(inVar.getName());
				}
			}
		}
		return unset;
	}
	
	/**
	 * Joins the names with commas and no spaces, then prepends the prefix. Example: [x, y] becomes
	 * "Missing workflow-variables definition for: x,y".
	 */
	private String composeMissingVarsMessage(List<String> names) {
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(name);
		}
		sb.insert(0, "Missing workflow-variables definition for: ");
		return sb.toString();
	}
	
	public interface IWorkflowQueueService {
		public DeferredWorkflowModel[] getDeferredWorkflowsQueue();
	}
	
	public IEwfEnvironment getEnvironment() {
		return environment;
	}

	public File getServerRoot() {
		return serverRoot;
	}
	
	/**
	 * Built once in start(): resolves the workflow sources and resources root against the server
	 * root, and registers the storage context, resources manager and runtime configuration support
	 * services.
	 */
	public static class EwfServerEnvironment implements IEwfEnvironment {

		/**
		 * XML root element for runtime configurations.
		 */
		public static final String RUNTIME_CONFIG_XML_ROOT = "runtimeConfiguration";

		/**
		 * Keyed by source id; the single-folder form uses a null id, which HashMap accepts as a
		 * key.
		 */
		private final Map<String,IEwfNamedSource> workflowSources = new HashMap<String,IEwfNamedSource>();
		
		/**
		 * Server registry.
		 */
		private ServiceRegistry serviceRegistry;
		
		private PathVariable[] pathVariables;

		/**
		 * Server's root folder.
		 */
		private File serverRoot;

		/**
		 * Resources root folder.
		 */
		private File resourcesRoot;

		private IFileSystem fileSystem;

		/**
		 * Resources manager.
		 */
		private IEwfResourcesManager resourceManager;

		private boolean showRuntimeConfig;
		
		
		/**
		 * Creates a new instance of server environment.
		 * 
		 * @param component
		 *            workflow component configuration
		 * @param config
		 *            server configuration
		 * @param serverRoot
		 *            server root
		 * @param resManager
		 *            resources manager
		 * @throws ConfigException 
		 */
		public EwfServerEnvironment(WorkflowServerComponent component, IServerConfig config, File serverRoot, IEwfResourcesManager resManager) throws ConfigException {
			this.serviceRegistry = config.getServiceRegistry();
			this.fileSystem = config.getFileSystem();
			
			// Registers a default storage context only when none exists yet, so an existing one is
			// reused.
			IObjectStorageContext storageContext = (IObjectStorageContext)this.serviceRegistry.findService(IObjectStorageContext.class);
			if(storageContext == null){
				storageContext = new DefaultObjectStorageContext();
				this.serviceRegistry.registerService(IObjectStorageContext.class, storageContext);
			}
			
			this.serverRoot = serverRoot;
			initPathVariables(config);
			// Must run after serverRoot is set, because each source path is resolved against it.
			computeSources(StringUtil.trimToNull(component.getWorkflowFolder()), component.getSources());
			
			String resourcesFolder = component.getResourcesFolder();
			// Falls back to the server's resources folder when the component's value is blank; a
			// non-blank value is used as given.
			if (StringUtil.trimToNull(component.getResourcesFolder()) == null) {
				resourcesFolder = config.getResourcesFolder();
			}
			// Resolved against the server root and passed to ensureDir before use.
			this.resourcesRoot = FilesystemUtils.combineFileNames(serverRoot, resourcesFolder);
			EwfFileTools.ensureDir(this.resourcesRoot);
	        
			
			this.resourceManager = resManager;
			this.serviceRegistry.registerService(IEwfResourcesManager.class, this.resourceManager);
			this.serviceRegistry.registerService(IRuntimeConfigurationSupport.class, config.getRuntimeConfigurationSupport());
			
			this.showRuntimeConfig = component.getShowRuntimeConfiguration();
		}
	
		
		public boolean showRuntimeConfig() {
			return this.showRuntimeConfig;
		}
		
		public IEwfNamedSource getNamedSource(String id) {
			return this.workflowSources.get(id);
		}
		
		public Collection<IEwfNamedSource> listSources() {
			List<IEwfNamedSource> out = new ArrayList<IEwfNamedSource>();
			for (IEwfNamedSource ws : workflowSources.values()) {
				out.add(ws);
			}
			return out;
		}
		
		/**
		 * Accepts either the single workflowFolder or the sources list, but not both or neither.
		 * Each source needs a non-blank path, ids must be unique, a non-null id must contain only
		 * valid characters, and each folder is resolved against serverRoot and ensured.
		 */
		private void computeSources(String oldPath, SourceConfigBean[] sources) throws ConfigException {
			if (oldPath != null && sources != null) {
				throw new ConfigException("Workflows: both 'workflowFolder' and 'sources' attributes are defined, please configure 'sources' only");
			}
			if (oldPath != null) {
				sources = convertOldWorkflowsPath(oldPath);
			}
			
			if (sources == null) {
				throw new ConfigException("missing workflow sources definition");
			}
			
			for (SourceConfigBean src : sources) {
				String id = StringUtil.trimToNull(src.getId());
				String path = StringUtil.trimToNull(src.getPath());
				if (path == null) {
					throw new ConfigException("missing path in workflow source definition id '" + id + "'");
				}
				// Also catches two sources with blank ids, since both trim to the same null key.
				if (workflowSources.containsKey(id)) {
					throw new ConfigException("duplicated source id '" + id + "' in the workflow sources definition");
				}
				if (id != null) {
					char[] invalid = EwfFileTools.validateName(id);
					if (invalid != null) {
						String invalidString = String.valueOf(invalid);
						throw new ConfigException("invalid characters '" + invalidString + "' in the path '" + path + "'");						
					}
				}
				File fPath = FilesystemUtils.combineFileNames(this.serverRoot, path);
				EwfFileTools.ensureDirExists(fPath);
				
				workflowSources.put(id, new EwfNamedSource(id, fPath));
			}
		}
		
		/**
		 * Turns the single-folder setting into one source with a null id.
		 */
		private SourceConfigBean[] convertOldWorkflowsPath(String path) {
			SourceConfigBean src = new SourceConfigBean();
			src.setId(null);
			src.setPath(path);
			return new SourceConfigBean[] {src};
		}
		
		/**
		 * Copies the server's path variables into a fixed array once, at construction.
		 */
		private void initPathVariables(IServerConfig config) {
			List<PathVariable> pvars = new ArrayList<PathVariable>();
			for (PathVariableTO pv : config.getPathVariables()) {
				pvars.add(new  PathVariable(pv.getName(), pv.getValue()));
			}
			this.pathVariables = pvars.toArray(new PathVariable[pvars.size()]);
		}
		
		/**
		 * The cast is unchecked; the registry is trusted to return an instance of the requested
		 * class or null.
		 */
		public <T> T getService(Class<T> serviceClass) {
			return (T) serviceRegistry.findService(serviceClass);
		}

		public PathVariable[] getPathVariables() {
			return this.pathVariables;
		}
		
		public File getFileSystemRoot() {
			return this.serverRoot;
		}
		
		/**
		 * Relative paths resolve under the resources root chosen in the constructor.
		 */
		public File resolveResourceFile(String path) {
			return FilesystemUtils.combineFileNames(this.resourcesRoot, path);
		}

		
		public IFileSystem getFileSystem() {
			return this.fileSystem;
		}
	}
	
	
}
