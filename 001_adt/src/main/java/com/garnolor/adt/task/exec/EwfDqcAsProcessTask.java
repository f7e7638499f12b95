/*
 * Defines a workflow task that runs a plan file in a separate Java process instead of in the
 * workflow's own JVM. It inherits the plan file, parameters, path variables and parallelism level
 * from EwfDqcTask, and adds a Java directory and Java options. Validation and process execution
 * are delegated to an EwfAsProcessTaskBase built around this configuration. The instance's run
 * hands control to the base's executable, which is created with the instance itself.
 * setJavaCommand appends the program arguments in a fixed order: bootstrap class, DQC home,
 * processor class, runtime configuration file, plan parameters, and finally the plan path.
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
import com.garnolor.adt.tools.EwfRuntimeConfigurationUtils;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.annotations.DisableProtocol;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.FolderName;
import com.garnolor.dqc.commons.paths.PathsHelper;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;
import com.garnolor.dqc.model.internal.modelimpl.config.PathVariable;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.processor.bin.CifProcessor;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@WorkflowTask(
        category = @WorkflowTaskCategory("wf.category.common"),
        largeIcon = "icons/RunStandaloneDQC.large.png"
)
@DisplayName("wf.label.EwfDqcAsProcessTask")
public class EwfDqcAsProcessTask extends EwfDqcTask implements IEwfAsProcessConfig {

  private String javaDir;
  private String javaOptions;

  /**
   * One helper per configuration, built with this object so it can read the Java settings.
   * validate and createInstance both use it.
   */
  private EwfAsProcessTaskBase asProcessTaskBase = new EwfAsProcessTaskBase(this);

  @FolderName(existing = false)
  @DisableProtocol(resource = true)
  public String getJavaDir() {
    return javaDir;
  }

  public void setJavaDir(String javaDir) {
    this.javaDir = javaDir;
  }

  public String getJavaOptions() {
    return javaOptions;
  }

  public void setJavaOptions(String javaOptions) {
    this.javaOptions = javaOptions;
  }

  @Override
  public BootstrapJar bootstrapJar(IEwfTaskExecutionContext ctx) {
    return BootstrapJar.DQC_BOOTSTRAP;
  }

  @Override
  public void validate(IValidationContext context, PathContext path) {
    super.validate(context, path);
    asProcessTaskBase.validate(context, path);
  }

  @Override
  public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
    return new EwfDqcAsProcessTaskInstance(this, asProcessTaskBase, ctx);
  }

  private static class EwfDqcAsProcessTaskInstance extends EwfDqcTaskInstanceBase implements IEwfAsProcessInstance {
    /**
     * Fully qualified name of the processor class. It is placed after the DQC home in the command
     * line.
     */
    private static final String CIF_CLASS = CifProcessor.class.getCanonicalName();
    /**
     * Parameters are passed as "-params.<name>=<value>". For example, a parameter named region
     * that evaluates to EU becomes -params.region=EU.
     */
    private static final String PARAM_CMD_PREFIX = "params";

    private final File planFile;
    private final int parallelismLevel;
    private final String bootstrapClassName;
    private final IEwfTaskExecutable asProcessTaskInstance;

    private EwfDqcAsProcessTaskInstance(EwfDqcAsProcessTask config, EwfAsProcessTaskBase asProcessTaskBase,
                                        IEwfTaskExecutionContext taskContext) {
      super(config.getParameters(), config.getPathVariables(), taskContext);
      // The plan path is evaluated as a semi-expression and resolved to a config file once, here.
      // The in-process EwfDqcTask does this in run instead.
      this.planFile = taskContext.getExecutionContext().resolveConfigFile(taskContext.evaluateEwfSemiExpressionToString(config.getPlanFile(), false));
      this.parallelismLevel = config.getParallelismLevel();
      // This assigns the same array that the superclass constructor already stored in variables.
      this.variables = config.getParameters();
      this.bootstrapClassName = config.bootstrapJar(taskContext).getClassName();
      // Created after the other fields are assigned, because it is handed this instance.
      asProcessTaskInstance = asProcessTaskBase.createInstance(this, taskContext);
    }

    /**
     * Parameters whose expression evaluates to a null value are left out entirely rather than
     * passed empty. A null variables array adds nothing.
     */
    private void addVariables(List<String> commands) throws EwfExpressionProcessingException {
      if (variables == null) {
        return;
      }
      for (KeyValueMapping.Parameter var : variables) {
        VarValue value = taskContext.evaluateExpression(var.getExpression());
        if (value.getValue() != null) {
          commands.add("-" + PARAM_CMD_PREFIX + "." + var.getName() + "=" + value.getStringValue(""));
        }
      }
    }

    @Override
    public TaskResult run() throws Exception {
      return asProcessTaskInstance.run();
    }

    @Override
    public void setJavaCommand(List<String> commands) throws Exception {
      // Builds the runtime configuration from the environment, the merged path variables and the
      // parallelism level. It is written to a file whose absolute path follows -runtimeConfig. The
      // plan path must come last, after all parameters.
      RuntimeConfiguration rtConfig = EwfRuntimeConfigurationUtils.createRuntimeConfiguration(
              taskContext.getExecutionContext().getEnvironment(), calculateAllPathVariables(), parallelismLevel);
      File runtimeConfigFile = EwfRuntimeConfigurationUtils.writeConfigToFile(rtConfig, taskContext);
      commands.add(bootstrapClassName);
      commands.add(PathsHelper.getDqcHome());
      commands.add(CIF_CLASS);
      commands.add("-runtimeConfig");
      commands.add(runtimeConfigFile.getAbsolutePath());
      addVariables(commands);
      commands.add(planFile.getAbsolutePath());
    }

    /**
     * Merges path variables by name. Environment variables go in first, then the task's own
     * variables, evaluated as semi-expressions, replace any with the same name. For example,
     * environment DATA=/a plus task DATA=/b and OUT=/c gives DATA=/b and OUT=/c. The array order
     * follows HashMap iteration, not declaration order.
     */
    protected PathVariable[] calculateAllPathVariables() {
      IEwfEnvironment envir = taskContext.getExecutionContext().getEnvironment();
      Map<String, PathVariable> map = new HashMap<String, PathVariable>();
      PathVariable[] envPVars = envir.getPathVariables();
      if( envPVars!=null ) {
        for (PathVariable pv : envPVars) {
          map.put(pv.getName(), pv);
        }
      }
      if( pathVars!=null ) { // overwrite by local
        for (PathVariableBean pvb : pathVars) {
          map.put(pvb.getName(), new PathVariable(pvb.getName(),
                  taskContext.evaluateEwfSemiExpressionToString(pvb.getValue(), false)) );
        }
      }
      Collection<PathVariable> vals = map.values();
      return vals.toArray(new PathVariable[vals.size()]);
    }

    @Override
    public String toString() {
      return "EwfDqc (" + planFile.getAbsolutePath() + ")";
    }
  }
}
