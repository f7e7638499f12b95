/*
 * Runs a prepared plan file on a Hadoop cluster as a separate Java process. The config class adds
 * cluster validation on top of the inherited settings and creates an instance. At construction the
 * instance resolves the plan file, the engine and the cluster once. Running the instance hands off
 * to a process-running instance built by the shared EwfAsProcessTaskBase, which receives this
 * instance as its IEwfAsProcessInstance. setJavaCommand writes a launch properties file and a
 * runtime configuration file, then appends the bootstrap class, both file paths, the launch class,
 * the gateway URL, the execution type, the plan parameters and, last, the plan path.
 */
package com.garnolor.adt.task.exec;

import com.garnolor.adt.core.IEwfEnvironment;
import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.internal.core.runtime.EwfExpressionProcessingException;
import com.garnolor.adt.runtime.config.PathVariableBean;
import com.garnolor.adt.task.base.KeyValueMapping;
import com.garnolor.adt.task.process.BootstrapJar;
import com.garnolor.adt.task.process.EwfAsProcessTaskBase;
import com.garnolor.adt.task.process.IEwfAsProcessConfig;
import com.garnolor.adt.task.process.IEwfAsProcessInstance;
import com.garnolor.adt.task.tools.EwfHadoopLaunchProvider;
import com.garnolor.adt.tools.EwfRuntimeConfigurationUtils;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.ahd.core.EngineType;
import com.garnolor.dqc.ahd.core.HadoopEncryptSupportAdapter;
import com.garnolor.dqc.ahd.core.IHadoopEncryptSupport;
import com.garnolor.dqc.ahd.core.configuration.ConfigurationUtil;
import com.garnolor.dqc.ahd.core.configuration.IConfiguration;
import com.garnolor.dqc.ahd.core.services.launch.HadoopLaunchPropertiesFileCreator;
import com.garnolor.dqc.ahd.core.services.launch.IHadoopLaunchPropertiesProvider;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.paths.PathsHelper;
import com.garnolor.dqc.commons.security.EncryptSupport;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.internal.modelimpl.config.PathVariable;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqc.tasks.hadoop.support.Hadoop;
import com.garnolor.dqc.tasks.hadoop.support.IHadoopSupport;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Executable task for running prepared plan from *.jpp file on available hadoop cluster.
 *
 */
@WorkflowTask(largeIcon = "icons/RunDQConCluster.large.png", category = @WorkflowTaskCategory( "wf.category.common" ))
@DisplayName("wf.label.EwfRunBdePlanTask")
public class EwfRunBDEPlanTask extends EwfHadoopTask implements IEwfAsProcessConfig {

  /**
   * Built around this config; it validates the process settings and creates the process-running
   * instance that each task instance delegates to.
   */
  private EwfAsProcessTaskBase asProcessTaskBase = new EwfAsProcessTaskBase(this);

  
  @Override
  public BootstrapJar bootstrapJar(IEwfTaskExecutionContext ctx) {
    // Its class name becomes the first process argument in setJavaCommand.
    return BootstrapJar.HADOOP_BOOT_REST_API;
  }
  
  @Override
  public void validate(IValidationContext context, PathContext path) {
    // Cluster messages are reported under the hadoopSource property before the process settings
    // are checked.
    validateNativeExecution(context, path.addProperty("hadoopSource")); 
    asProcessTaskBase.validate(context, path);
  }

  @Override
  public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext taskContext) {
    return new EwfRunBdePlanTaskInstance(this, asProcessTaskBase, taskContext);
  }
  
  
  /**
   * Finds the Hadoop support in the execution context's registry and looks up the cluster by its
   * evaluated name.
   */
  private Hadoop hadoopCluster(IEwfTaskExecutionContext ctx){
    IContributedSupportRegistry registry = ctx.getExecutionContext().getService(IContributedSupportRegistry.class);
    com.garnolor.dqc.tasks.hadoop.support.IHadoopSupport support = (com.garnolor.dqc.tasks.hadoop.support.IHadoopSupport) registry.getSupport(IHadoopSupport.class);
    // Returns whatever the support yields for the configured name (a semi-expression, evaluated
    // here); a null cluster is not caught here and only fails later, when setJavaCommand reads its
    // configuration.
    return support.getHadoopByName(ctx.evaluateEwfSemiExpressionToString(getHadoopSource(), false));
   }
  
  
  /**
   * Reports nothing when no Hadoop support is contributed or no cluster has the given name; only a
   * known cluster flagged for native execution yields an error.
   */
  private void validateNativeExecution(IValidationContext context, PathContext path) {
    com.garnolor.dqc.tasks.hadoop.support.IHadoopSupport hadoopSupport = (com.garnolor.dqc.tasks.hadoop.support.IHadoopSupport) context.getValidateContext().getModelContext().getContributedSupport(IHadoopSupport.class);
    if (hadoopSupport == null) {
      return;
    }

    // The name is not evaluated as an expression here, unlike in hadoopCluster, so only a literal
    // cluster name is checked.
    String clusterName = getHadoopSource();
    Hadoop hadoop = hadoopSupport.getHadoopByName(clusterName);
    if (hadoop == null) {
      return;
    }

    if (hadoop.isNativeExecution()) {
      context.addMessage(Severity.ERROR, "wf.validate.runOnClusterTask.nativeNotSupported", new Object[] { clusterName }, path);
    }
  }
  
  /**
   * Instance representing running the task.
   */
  public static final class EwfRunBdePlanTaskInstance extends EwfHadoopTask.EwfBdeTaskExecutableInstance implements IEwfAsProcessInstance {

    /**
     * Main class started on the launcher side, returned by getClassToLaunch.
     */
    private static final String PM_CLASS_GATEWAY = "com.garnolor.dqc.hadoop.plan.GatewayMainLaunchPlan";

    /**
     * Prefix for plan parameters: a parameter named limit whose value is 10 becomes
     * "-params.limit=10".
     */
    private static final String PARAM_CMD_PREFIX = "params";

    private Hadoop hadoopCluster;
    private File planFile;

    private String bootstrapClassName;

    private ExecutionEngine executionEngine;

    private IEwfTaskExecutable asProcessTaskInstance;

    public EwfRunBdePlanTaskInstance(EwfRunBDEPlanTask config, EwfAsProcessTaskBase asProcessTaskBase, IEwfTaskExecutionContext taskContext) {
      super(config.getHadoopSource(), config.getParameters(), config.getPathVariables(), taskContext);  //invoke superConstructor in base class
      // The plan path is evaluated first, then the execution context resolves it to a
      // configuration file.
      this.planFile = taskContext.getExecutionContext().resolveConfigFile(taskContext.evaluateEwfSemiExpressionToString(config.getPlanPath(), false));
      this.bootstrapClassName = config.bootstrapJar(taskContext).getClassName();
      // This instance is passed in as the process configuration, so the process-running instance
      // can call back into setJavaCommand.
      this.asProcessTaskInstance = asProcessTaskBase.createInstance(this, taskContext);
      this.executionEngine = config.getExecutionEngine();
      this.hadoopCluster = config.hadoopCluster(taskContext);
    }

    @Override
    public TaskResult run() throws Exception {
      return asProcessTaskInstance.run();
    }

    @Override
    public void setJavaCommand(List<String> commands) throws Exception {
   
      // Passed to the properties file creator for encrypting values written to the launch file.
      IHadoopEncryptSupport encryptSupport = new HadoopEncryptSupportAdapter(EncryptSupport.getInstance());
      
      // Runtime jars are taken from the lib folder under the product home and given to the launch
      // provider.
      File runtimeLibDir = new File(PathsHelper.getDqcHome(), "lib");
      EngineType engineType = getEngineType();
      IHadoopLaunchPropertiesProvider propertiesProvider = new EwfHadoopLaunchProvider(this.hadoopCluster, runtimeLibDir,engineType);
      
      // The launch properties file is built from the cluster, the lib folder and the engine type;
      // its path is the second process argument.
      File config = new HadoopLaunchPropertiesFileCreator(propertiesProvider, encryptSupport).createVMRunnerConfigFile();
      
      // The runtime configuration combines the environment with the merged path variables and is
      // written to a file that follows -runtimeConfig.
      RuntimeConfiguration rtConfig = EwfRuntimeConfigurationUtils.createRuntimeConfiguration(taskContext.getExecutionContext().getEnvironment(), calculateAllPathVariables());
      File runtimeConfigFile = EwfRuntimeConfigurationUtils.writeConfigToFile(rtConfig, taskContext);
               

      // Argument order: bootstrap class, launch properties file, launch class, -runtimeConfig
      // file, -gateway URL, -execType letter, the parameters, and the plan path last.
      commands.add(bootstrapClassName);
      commands.add(config.getAbsolutePath());
      commands.add(getClassToLaunch());
      commands.add("-runtimeConfig");
      commands.add(runtimeConfigFile.getAbsolutePath());
      
      // The gateway URL comes from the cluster's configuration, read through its REST API view
      // under a fixed key.
      IConfiguration cfg = ConfigurationUtil.createRestApiConfiguration(hadoopCluster.getConfiguration().getConfiguration());      
      String gatewayUrl = cfg.getTrimmedValueRequired("restapi.bde.gateway.launcher.url");
      
      commands.add("-gateway");
      commands.add(gatewayUrl);
                     
      commands.add("-execType");
      commands.add(getExecType());
      addVariables(commands);
      commands.add(planFile.getAbsolutePath());
    }

    private String getExecType(){
      // Any value other than MAP_REDUCE, including null, gives "S", so Spark is the fallback.
      return executionEngine == ExecutionEngine.MAP_REDUCE ? "M" : "S";
    }
    
    private EngineType getEngineType(){
      // Same mapping as getExecType, so the launch properties and the -execType argument agree.
      return executionEngine == ExecutionEngine.MAP_REDUCE ? EngineType.MAP_REDUCE : EngineType.SPARK;
    }
    
    private String getClassToLaunch() {
        return PM_CLASS_GATEWAY;
    }

    private void addVariables(List<String> commands) throws EwfExpressionProcessingException {
      // With no parameters configured nothing is added and the plan path follows -execType
      // directly.
      if (variables == null) {
        return;
      }

      for (KeyValueMapping.Parameter var : variables) {
        // Each expression is evaluated when the command is built, so it reflects the current
        // workflow state.
        VarValue value = taskContext.evaluateExpression(var.getExpression());
        if (value.getValue() == null) {          // here we skip variable does not provide any value
          continue;
        }

        // getStringValue receives an empty string; the result is appended unquoted after the
        // equals sign.
        String paramFormat = "-" + PARAM_CMD_PREFIX + "." + var.getName() + "=" + value.getStringValue("");
        commands.add(paramFormat);
      }
    }

    /**
     * Calculates all path variables where task specific overrides variables from environment.
     * @return an array of path variables.
     */
    protected PathVariable[] calculateAllPathVariables() {
      // Merges path variables by name, first from the environment, then from the task.
      IEwfEnvironment envir = taskContext.getExecutionContext().getEnvironment();
      Map<String, PathVariable> map = new HashMap<String, PathVariable>();
      PathVariable[] envPVars = envir.getPathVariables();
      if (envPVars != null) {
        for (PathVariable pv : envPVars) {
          map.put(pv.getName(), pv);
        }
      }
      if (pathVars != null) {
        for (PathVariableBean pvb : pathVars) {
          // A task variable replaces an environment variable of the same name: environment DATA=/a
          // and task DATA=/b leave only DATA=/b, with the task value evaluated as a
          // semi-expression.
          map.put(pvb.getName(), new PathVariable(pvb.getName(), taskContext.evaluateEwfSemiExpressionToString(pvb.getValue(), false)));
        }
      }
      Collection<PathVariable> vals = map.values();
      // Order follows the HashMap, so neither the environment order nor the task order is kept.
      return vals.toArray(new PathVariable[vals.size()]);
    }

    @Override
    public String toString() {
      // Shows the plan path as resolved at construction.
      return "EwfRunBdePlan (" + planFile.getAbsolutePath() + ")";
    }
  }
}
