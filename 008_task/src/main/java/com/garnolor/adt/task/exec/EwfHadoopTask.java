package com.garnolor.adt.task.exec;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.runtime.config.PathVariableBean;
import com.garnolor.adt.task.base.KeyValueMapping;
import com.garnolor.dqc.commons.annotations.DisableProtocol;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.FileName;
import com.garnolor.dqc.commons.annotations.FolderName;
import com.garnolor.dqc.commons.annotations.HadoopCluster;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.model.annotations.WorkflowExpression;

/**
 * Base configuration for tasks that run a plan on a named Hadoop cluster. Fields are plain bean
 * properties set by the workflow editor; none are checked here, so every getter may return null
 * except executionEngine, which defaults to SPARK until a setter overrides it.
 */
public abstract class EwfHadoopTask implements IEwfTaskExecutableConfig { 
  private String hadoopSource;
  /**
   * Defaults to SPARK; run-time code maps any value other than MAP_REDUCE to Spark, so a null set
   * here also ends up as Spark.
   */
  private ExecutionEngine executionEngine = ExecutionEngine.SPARK;
  private String planPath;
  private String javaDir;
  private String javaOptions;
  /**
   * Arrays are stored and returned as given, without copying; callers share the same array
   * instance.
   */
  private KeyValueMapping.Parameter[] parameters;
  private PathVariableBean[] pathVariables;
  
  /**
   * Gets a name of the hadoop cluster which should be used.
   * @return a name of the hadoop cluster which should be used.
   */
  @Required
  @DisplayPriority(priority=10)
  @HadoopCluster(supportsRestApi = true)
  @WorkflowExpression(semiExpression=true)
  public String getHadoopSource() {
    return hadoopSource;
  }
  
  /**
   * Sets a name of the hadoop cluster which should be used.
   * @param hadoopSource a name of the hadoop cluster which should be used.
   */
  public void setHadoopSource(String hadoopSource) {
    this.hadoopSource = hadoopSource;
  }

  /**
   * Gets an execution engine to be used for executing the plan.
   * @return Gets an execution engine to be used for executing the plan.
   */
  @Required
  @DisplayPriority(priority = 11)
  public ExecutionEngine getExecutionEngine() {
    return executionEngine;
  }

  /**
   * Sets the execution engine to be used for executing the plan.
   * @param executionEngine the execution engine to be used for executing the plan.
   */
  public void setExecutionEngine(ExecutionEngine executionEngine) {
    this.executionEngine = executionEngine;
  }
  
  /**
   * Gets a path to jpp file - plan to run
   * @return a path to jpp file - plan to run
   */
  @FileName(existing=false)
  @DisableProtocol(resource=true)
  @DisplayPriority(priority=2)
  @WorkflowExpression(semiExpression=true)
  @Required
  public String getPlanPath() {
    return planPath;
  }
  
  /**
   * Sets a path to jpp file - plan to run
   * @param path a path to jpp file - plan to run
   */
  public void setPlanPath(String path) {
    this.planPath = path;
  }

  /**
   * Gets a folder containing jar files needed by java task (in case 
   * java tasks are used by the plan).
   * @return Gets a folder containing jar files needed by java task
   */
  @FolderName(existing=false)
  @DisableProtocol(resource=true)
  public String getJavaDir() {
    return javaDir;
  }
  
  /**
   * Sets a folder containing jar files needed by java task.
   * @param javaDir Gets a folder containing jar files needed by java task.
   */
  public void setJavaDir(String javaDir) {
    this.javaDir = javaDir;
  }

  /**
   * Gets java options to be passed to initialization of java virtual machine for the purpose 
   * of java tasks as used in plan being run.
   * @return Gets java options to be passed to initialization of java virtual machine.
   */
  public String getJavaOptions() {
    return this.javaOptions;
  }
  
  /**
   * Sets java options to be passed to initialization of java virtual machine for the purpose 
   * of java tasks as used in plan being run.
   * @param javaOptions java options to be passed to initialization of java virtual machine.
   */
  public void setJavaOptions(String javaOptions) {
    this.javaOptions = javaOptions;
  }
  
  /**
   * Gets an array of parameters for the plan to run.
   * @return an array of parameters for the plan to run.
   */
  @Expanded
  @DisplayPriority(priority=12)
  public KeyValueMapping.Parameter[] getParameters() {
    return parameters;
  }
  
  /**
   * Sets an array of parameters for the plan to run.
   * @param planVariables an array of parameters for the plan to run.
   */
  public void setParameters(KeyValueMapping.Parameter[] planVariables) {
    this.parameters = planVariables;
  }

  /**
   * Task-level path variables; at run time they take precedence over environment path variables
   * with the same name.
   */
  @Expanded
  @DisplayPriority(priority=20)
  public PathVariableBean[] getPathVariables() {
    return pathVariables;
  }
  
  public void setPathVariables(PathVariableBean[] pathVariables) {
    this.pathVariables = pathVariables;
  }

  
  /*= INSTANCE =*/
  
  public static abstract class EwfBdeTaskExecutableInstance implements IEwfTaskExecutable {
    /**
     * Runtime counterpart of the configuration, built once per execution with values captured from
     * the config at construction.
     */
    protected final IEwfTaskExecutionContext taskContext;
    protected String hadoopSource;
    protected PathVariableBean[] pathVars;
    protected KeyValueMapping.Parameter variables[];
    
    /**
     * Takes the values rather than the config, so later setter calls on the config do not affect
     * an instance already created. Any argument may be null; subclasses must check variables and
     * pathVars before iterating.
     */
    public EwfBdeTaskExecutableInstance(String hadoopSource, KeyValueMapping.Parameter variables[], PathVariableBean pathVariables[], IEwfTaskExecutionContext taskContext){
      this.hadoopSource = hadoopSource;
      this.taskContext = taskContext;
      this.pathVars = pathVariables;
      this.variables = variables;
    }
  }
}
