/*
 * Holds the settings of the workflow server component: folders, workflow sources, listeners, state
 * storage, HTTP listener name, log level and whether runtime configuration is shown. The
 * capability methods state what the component offers, needs and can use. init wraps the logger at
 * the configured level and builds a WorkflowServerComponentInstance from the server config and
 * this bean. validate reports every source whose id repeats an earlier one.
 */
package com.garnolor.adt.web;

import com.garnolor.adt.runtime.listeners.IEwfComponentListener;
import com.garnolor.adt.runtime.state.storage.IStateStorageProvider;
import com.garnolor.adt.tools.EwfLeveledLogger;
import com.garnolor.dqc.commons.annotations.DisableProtocol;
import com.garnolor.dqc.commons.annotations.FolderName;
import com.garnolor.dqc.commons.annotations.Invisible;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.annotations.ServerComponent;
import com.garnolor.dqc.model.annotations.ServerComponentCategory;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidatedConfigElement;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerComponentInstance;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.services.BaseServerComponent;

import java.util.HashSet;
import java.util.Set;

/**
 * Registered in the workflow component category, enabled by default, with order 130.
 */
@ServerComponent(defaultEnabled = true, category = @ServerComponentCategory("server.component.category.workflow"), order = 130)
public class WorkflowServerComponent extends BaseServerComponent implements IValidatedConfigElement {
  /**
   * The single capability returned by providedCapabilities.
   */
  public static final String CAPABILITY_NAME = "WorkflowServices";
  
  @Deprecated
  private String workflowFolder;
  
  private String resourcesFolder;
  
  private SourceConfigBean[] sources;
  
  private IEwfComponentListener[] componentListeners;
  
  private IStateStorageProvider stateStorageProvider;
  
  private String httpListener = "all";
  
  /**
   * Given to EwfLeveledLogger in init; defaults to 2.
   */
  private int logLevel = 2;
  
  private boolean showRuntimeConfig = false;
  
  public String[] providedCapabilities() {
    return new String[] { CAPABILITY_NAME };
  }
  
  /**
   * Lists HttpServer as required, while WebConsole is listed separately as optional.
   */
  public String[] requiredCapabilities() {
    return new String[] { "HttpServer" };
  }
  
  public String[] optionalCapabilities() {
    return new String[] { "WebConsole" };
  }
  
  @Invisible
  public String getWorkflowFolder() {
    return workflowFolder;
  }
  
  public void setWorkflowFolder(String workflowFolder) {
    this.workflowFolder = workflowFolder;
  }
  
  public SourceConfigBean[] getSources() {
    return sources;
  }
  
  public void setSources(SourceConfigBean[] sources) {
    this.sources = sources;
  }
  
  public boolean getShowRuntimeConfiguration() {
    return showRuntimeConfig;
  }
  
  public void setShowRuntimeConfiguration(boolean showRuntimeConfig) {
    this.showRuntimeConfig = showRuntimeConfig;
  }
  
  @FolderName(existing = false)
  @DisableProtocol(resource = true)
  public String getResourcesFolder() {
    return resourcesFolder;
  }
  
  public void setResourcesFolder(String resourcesFolder) {
    this.resourcesFolder = resourcesFolder;
  }
  
  @Required
  public IStateStorageProvider getStateStorageProvider() {
    return stateStorageProvider;
  }
  
  public void setStateStorageProvider(IStateStorageProvider stateStorageProvider) {
    this.stateStorageProvider = stateStorageProvider;
  }
  
  @Invisible
  public IEwfComponentListener[] getComponentListeners() {
    return componentListeners;
  }
  
  public void setComponentListeners(IEwfComponentListener[] componentListeners) {
    this.componentListeners = componentListeners;
  }
  
  public String getHttpListener() {
    return httpListener;
  }
  
  public void setHttpListener(String httpListener) {
    this.httpListener = httpListener;
  }
  
  public int getLogLevel() {
    return logLevel;
  }
  
  public void setLogLevel(int logLevel) {
    this.logLevel = logLevel;
  }
  
  public IServerComponentInstance init(IServerConfig serverConfig, ILogger logger) throws ConfigException {
    // The level is read once here, so changing logLevel afterwards does not affect an instance
    // that already exists.
    EwfLeveledLogger leveledLogger = new EwfLeveledLogger(logger, logLevel);
    return new WorkflowServerComponentInstance(serverConfig, leveledLogger, this);
  }
  
  public void validate(IValidationContext ctx, PathContext path) {
    // With no sources configured there is nothing to check.
    if (sources != null) {
      // Ids seen so far; Set.add returns false for an id already present.
      Set<String> WFIds = new HashSet<String>();
      for (int i = 0; i < sources.length; i++) {
        String id = sources[i].getId();
        // Each repeat gets its own error pointing at sources[i].id, but the first occurrence does
        // not. For example, ids a, b, a report only index 2. A null id is also tracked, so two
        // null ids are flagged too.
        if (!WFIds.add(id)) {
          ctx.addMessage(Severity.ERROR, "workflowServerComponent.duplicatedWorkflowName", new Object[] { id }, path
              .addProperty("sources").addIndex(i).addProperty("id"));
        }
      }
    }
  }
}
