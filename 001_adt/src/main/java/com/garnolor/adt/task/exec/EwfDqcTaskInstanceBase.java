/*
 * Shared state for both plan-running task instances: the execution context, path variables and
 * parameters, stored as given and possibly null. Subclasses null-check them before evaluating them
 * into models or command lines.
 */
package com.garnolor.adt.task.exec;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.runtime.config.PathVariableBean;
import com.garnolor.adt.task.base.KeyValueMapping;

public abstract class EwfDqcTaskInstanceBase implements IEwfTaskExecutable{
  protected IEwfTaskExecutionContext taskContext;
  protected PathVariableBean[] pathVars;
  protected KeyValueMapping.Parameter[] variables;

  public EwfDqcTaskInstanceBase(KeyValueMapping.Parameter[] variables, PathVariableBean[] pathVariables, IEwfTaskExecutionContext taskContext ) {
    this.taskContext = taskContext;
    pathVars = pathVariables;
    this.variables = variables;
  }

}
