/*
 * Receives debug output for one execution, as strings or DOM elements, each labelled with an
 * operation and optionally with the complex step involved; debug() tells callers whether logging
 * is active, and close() ends the record.
 */
package com.garnolor.adt.pme.core;

import com.garnolor.adt.pme.handlers.steps.IPmeComplexStepConfig;

import org.w3c.dom.Element;

public interface IPmeDebugRecord
{
  /**
   * No-op record whose debug() returns false, so callers that check debug() first skip building
   * log text.
   */
  public static final IPmeDebugRecord DUMMY = new IPmeDebugRecord() {
    @Override
    public void log(Element el, String operation)
    {
    }
    
    @Override
    public void log(String s, String operation)
    {
    }
    
    @Override
    public void log(Element el, String operation, IPmeComplexStepConfig step)
    {
    }
    
    @Override
    public void log(String s, String operation, IPmeComplexStepConfig step)
    {
    }
    
    @Override
    public boolean debug()
    {
      return false;
    }
    
    @Override
    public void close()
    {
    }
    
  };
  
  void log(String message,
           String operation);
  
  void log(Element el,
           String operation);
  
  void log(String message,
           String operation,
           IPmeComplexStepConfig step);
  
  void log(Element el,
           String operation,
           IPmeComplexStepConfig step);

  boolean debug();
  
  void close();
  
}
