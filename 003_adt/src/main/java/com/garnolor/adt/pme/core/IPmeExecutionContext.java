/*
 * Per-execution state: the caller identity, a correlation id, the variable stack and the debug
 * record.
 */
package com.garnolor.adt.pme.core;

import com.garnolor.dqc.commons.security.IIdentity;

/**
 * Contains several settings/modes/... required to execute steps.
 */
public interface IPmeExecutionContext
{
  /**
   * Header name under which the web receiver returns the correlation id.
   */
  public static final String CORRELATION_ID = "correlationId";
  
  IIdentity getIdentity();
  
  long getCorrelationId();
  
  IPmeStack getStack();

  IPmeDebugRecord getDebugRecord();
}
