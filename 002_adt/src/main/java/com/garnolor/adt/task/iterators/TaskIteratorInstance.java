/*
 * Runs one pass of a configured iterator. initAndIterate stores the logger, then turns the
 * parameter mapping into a variable map, then lets the subclass build its values in iterate, then
 * logs how many values resulted. The variable map is state kept between calls and read by
 * mergeVariableAndResultMap, so merging needs initAndIterate (or evaluate) to have run first.
 */
package com.garnolor.adt.task.iterators;

import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.task.base.KeyValueMapping;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for task iterator instances.
 */
public abstract class TaskIteratorInstance implements ITaskIteratorInstance {
  /** Mapper of input parameters */
  private final KeyValueMapping.Mapper parameterMapping;
  
  /** Map of input parameters */
  private Map<String, VarValue> variableMap;
  
  /** Logger of task */
  protected volatile ILogger logger;
  
  /**
   * Keeps only the mapper reference from the configuration; nothing is evaluated until
   * initAndIterate runs.
   */
  TaskIteratorInstance(TaskIterator config) {
    this.parameterMapping = config.getParameterMapping();
  }
  
  @Override
  public void initAndIterate(IEwfTaskExecutionContext context, ILogger logger) throws Exception {
    this.logger = logger;
    
    // Runs before iterate so the variable map is already set while the subclass builds its values.
    evaluate(context);
    iterate(context);
    
    logger.info("Iteration has " + iterationSize() + " values.");
  }
  
  protected abstract void iterate(IEwfTaskExecutionContext context) throws Exception;
  
  @Override
  public abstract IIterationValue nextValue();
  
  @Override
  public abstract List<IIterationValue> iterationValues();
  
  @Override
  public abstract int iterationSize();
  
  public Map<String, VarValue> mergeVariableAndResultMap(Map<String, VarValue> toAdd) {
    // Copies the stored map so it stays unchanged, and entries from toAdd win on shared keys:
    // variable x=1 merged with x=2 gives x=2. If evaluate has not run, variableMap is null and the
    // HashMap copy throws NullPointerException.
    HashMap<String, VarValue> ret = new HashMap<String, VarValue>(variableMap);
    ret.putAll(toAdd);
    return ret;
  }
  
  /** Evaluates the parameter mapping into the variable map. */
  protected void evaluate(IEwfTaskExecutionContext context) {
    if (parameterMapping != null) {
      variableMap = parameterMapping.evaluate(context);
    } else {
      // Without a mapping the map is empty rather than null, so a later merge still works.
      variableMap = new HashMap<String, VarValue>();
    }
  }
  
  @Override
  public void stop() {}
}
