/*
 * Holds the parameter mapping that task iterator configurations share, exposing it through a
 * getter and setter. TaskIteratorInstance reads it through that getter when it is built.
 */
package com.garnolor.adt.task.iterators;

import com.garnolor.adt.task.base.KeyValueMapping;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

/**
 * Base class for task iterators.
 */
public abstract class TaskIterator implements ITaskIterator {
  /** Mapper of input parameters */
  protected KeyValueMapping.Mapper parameterMapping;
  
  @DisplayPriority(priority = 20)
  public KeyValueMapping.Mapper getParameterMapping() {
    return parameterMapping;
  }
  
  public void setParameterMapping(KeyValueMapping.Mapper variableMapping) {
    this.parameterMapping = variableMapping;
  }
  
  /**
   * Adds no validation messages, so an iterator passes validation unless a subclass overrides
   * this.
   */
  public void validate(IValidationContext context, PathContext path) {}
}
