/*
 * Holds the per-execution state that tasks and expressions reach through the context interface:
 * variables, registered services, the logger, file locations and a stop flag. The constructor
 * builds the variable support and registers it, together with an expression support, in a local
 * service registry. It then takes the configuration root from the workflow path and the private
 * resource folder from the instance id, and adds execution variables describing them. Service
 * lookups fall back to the environment, and config resources with the file protocol resolve under
 * the configuration root. The stop flag is also exposed to the abortable file system that wraps
 * configuration access.
 */
package com.garnolor.adt.internal.core.runtime;

import com.garnolor.adt.core.EwfNamedPathInfo;
import com.garnolor.adt.core.EwfNamedSourceTools;
import com.garnolor.adt.core.IEwfConstants;
import com.garnolor.adt.core.IEwfEnvironment;
import com.garnolor.adt.core.IEwfExecutionContext;
import com.garnolor.adt.expression.EwfExpressionSupport;
import com.garnolor.adt.expression.IEwfExpressionSupport;
import com.garnolor.adt.tools.EwfLogTools;
import com.garnolor.adt.variables.IEwfVariableSupport;
import com.garnolor.adt.variables.SimpleCaseInsensitiveVariableProvider;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.paths.Path;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqc.model.environment.IAbortableContext;
import com.garnolor.dqc.model.internal.modelimpl.AbortableFileSystem;
import com.garnolor.dqc.model.internal.modelimpl.DefaultFileSystem;
import com.garnolor.dqc.model.internal.modelimpl.DelegatingFileSystem;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.ResourcePathException;
import com.garnolor.dqc.resources.local.IFileSystem;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Execution context for a single execution of a workflow. Provides access to all the resources and services.
 */
public class EwfExecutionContext implements IEwfExecutionContext {

  /**
   * Prefix of the private resource folder name for each execution.
   */
  private static final String EXEC_PREFIX = "wfinst_";

  /**
   * Services registered for this execution only; getService checks them before the environment.
   */
  private Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

  private final File resRoot;

  private final File configRoot;

  private final IEwfEnvironment environment;

  private final IEwfVariableSupport varSupport;

  private final String instanceId;

  private final String finalStateCondition;

  private final String workflowId;

  private final IFileSystem configFileSystem;

  private final String userName;

  private ILogger logger;

  /**
   * Volatile, so a stop requested on one thread is seen by other threads polling isStopping.
   */
  private volatile boolean stop;

  /**
   * For execution id "42" this gives "wfinst_42", which the constructor resolves against the
   * environment's resource location.
   */
  public static String makeExecutionResFolderName(String execId) {
    return EXEC_PREFIX + execId;
  }

  public EwfExecutionContext(String id, String workflowId, IEwfEnvironment environment, Map<String, VarValue> variables,
          Map<String, Map<String, VarValue>> taskVariables, String finalStateCondition) {
    // No user name and no logger here, so getLogger returns null and ewf_user_name is built from a
    // null name.
    this(id, workflowId, null, environment, variables, taskVariables, finalStateCondition, null);
  }

  public EwfExecutionContext(String id, String workflowId, String username, IEwfEnvironment environment, Map<String, VarValue> variables,
          Map<String, Map<String, VarValue>> taskVariables, String finalStateCondition, ILogger logger) {
    // Without a logger the field stays null, and getLogger returns null.
    if (logger != null) {
      this.logger = logger.createSubLogger(EwfLogTools.createWorkflowLogName(workflowId, id));
    }
    this.workflowId = workflowId;
    // create variable support
    this.varSupport = new SimpleCaseInsensitiveVariableProvider();
    this.varSupport.addVariables(variables);
    if (taskVariables != null) {
      for (Map.Entry<String, Map<String, VarValue>> entry : taskVariables.entrySet()) {
        // Task variables are added under each task id.
        this.varSupport.addTaskVariables(entry.getKey(), entry.getValue());
      }
    }

    this.registerService(IEwfVariableSupport.class, this.varSupport);
    IEwfExpressionSupport expressionSupport = new EwfExpressionSupport(this.varSupport);
    // Registered so that the expression support can reach this execution context as a service.
    expressionSupport.registerService(IEwfExecutionContext.class, this);
    this.registerService(IEwfExpressionSupport.class, expressionSupport);
    this.environment = environment;
    // The configuration root is the directory part of the workflow path.
    EwfNamedPathInfo pi = EwfNamedSourceTools.splitWfPath(environment, workflowId);
    this.configRoot = FilesystemUtils.combineFileNames(pi.getDir(), ".");
    // Config resources go through ConfigFileSystem, wrapped so that the abortable file system
    // consults this context's stop flag.
    this.configFileSystem = new AbortableFileSystem(new ConfigFileSystem(this.configRoot), new EwfAbortableContext());
    this.resRoot = environment.resolveResourceFile(makeExecutionResFolderName(id));
    Map<String, VarValue> extraVars = new HashMap<String, VarValue>();
    // Relies on resRoot, so it must follow that assignment; "." resolves to the private folder
    // itself.
    File execTmp = this.resolveResourceFile(".");
    try {
      // The canonical path is preferred; if resolving it throws IOException, the absolute path is
      // stored instead.
      extraVars.put("ewf_private_folder", new VarValue(execTmp.getAbsoluteFile().getCanonicalPath()));
    } catch (IOException ex) {
      extraVars.put("ewf_private_folder", new VarValue(execTmp.getAbsoluteFile().getPath()));
    }
    extraVars.put("ewf_execution_id", new VarValue(id));
    extraVars.put("ewf_workflow_id", new VarValue(workflowId));
    extraVars.put("ewf_user_name", new VarValue(username));

    // These execution variables are added after the caller's variables.
    this.varSupport.addVariables(extraVars);

    this.instanceId = id;
    this.finalStateCondition = finalStateCondition;
    this.userName = username;
  }

  @Override
  public IEwfEnvironment getEnvironment() {
    return this.environment;
  }

  @Override
  public File resolveConfigFile(String path) {
    return FilesystemUtils.combineFileNames(this.configRoot, path);
  }

  @Override
  public IResource resolveConfigResource(String path) throws ResourcePathException {
    return this.configFileSystem.getResource(new Path(path));
  }

  private class ConfigFileSystem extends DelegatingFileSystem {

    private final IFileSystem localFileSystem;

    private ConfigFileSystem(File configRoot) {
      // Paths that are not file paths are delegated to the environment's file system.
      super(EwfExecutionContext.this.environment.getFileSystem());
      // File paths are looked up with configRoot as the only root.
      this.localFileSystem = new DefaultFileSystem(new File[] { configRoot });
    }

    public com.garnolor.dqc.resources.IResource getResource(Path path) throws ResourcePathException {
      if ("file".equalsIgnoreCase(path.getProtocol())) {
        // resolve all file resources locally
        return localFileSystem.getResource(path);
      } else {
        return super.getResource(path); 
      }
    }
  }

  @Override
  public IResource resolveResource(String path) throws ResourcePathException {
    return this.environment.getFileSystem().getResource(new Path(path));
  }

  @Override
  public File resolveResourceFile(String path) {
    return FilesystemUtils.combineFileNames(this.resRoot, path);
  }

  @Override
  public <T> void registerService(Class<T> interfaceClass, T object) {
    this.services.put(interfaceClass, object);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getService(Class<T> interfaceClass) {
    // A service registered locally shadows the environment's service for the same interface.
    T service = (T) this.services.get(interfaceClass);
    if (service != null) {
      return service;
    }
    return this.environment.getService(interfaceClass);
  }

  @Override
  public String getInstanceId() {
    return this.instanceId;
  }

  @SuppressWarnings("rawtypes")
  @Override
  public Boolean evaluateFinalState() {
    // With no final-state condition the result is null.
    if (this.finalStateCondition == null) {
      return null;
    }
    IEwfExpressionSupport expressionSupport = this.getService(IEwfExpressionSupport.class);
    IGeneralExpression expr;
    try {
      expr = expressionSupport.compile(this.finalStateCondition, RuntimeDataType.NULL);
    } catch (ExpressionConfigException ex) {
      // A condition that fails to compile throws IllegalStateException.
      throw new IllegalStateException("Failed to compiler exception in planner");
    }

    IGeneralExpression.IGeneralExpressionInstance instance = expr.createInstance(expressionSupport.getExpressionExecutionContext());

    IEwfVariableSupport varSupport = this.getService(IEwfVariableSupport.class);
    // Evaluated against the current variables; the result is cast to Boolean, so any other result
    // type throws ClassCastException.
    return (Boolean) instance.evaluate(new IObject[] { varSupport.createEvalObject() }, null);

  }

  @Override
  public ILogger getLogger() {
    return this.logger;
  }

  @Override
  public String getWorkflowId() {
    return workflowId;
  }

  @Override
  public void stop() {
    // Only sets the flag; code that polls isStopping, including the abortable file system, reacts
    // to it.
    this.stop = true;
  }

  @Override
  public boolean isStopping() {
    return this.stop;
  }

  @Override
  public String getUserName() {
    return userName;
  }

  /**
   * True only for names contained in IEwfConstants.SYSTEM_VARIABLES.
   */
  public static boolean isSystemVariable(String var) {
    return IEwfConstants.SYSTEM_VARIABLES.contains(var);
  }

  @Override
  public Map<String, VarValue> getVariables() {
    return this.varSupport.getVariables();
  }

  private class EwfAbortableContext implements IAbortableContext {

    /**
     * Bridges the abortable file system to the stop flag: isExiting reports it and abortExecution
     * sets it.
     */
    @Override
    public boolean isExiting() {
      return EwfExecutionContext.this.isStopping();
    }

    @Override
    public void abortExecution() {
      EwfExecutionContext.this.stop();
    }

  }

}
