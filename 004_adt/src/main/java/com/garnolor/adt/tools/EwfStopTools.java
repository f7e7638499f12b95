package com.garnolor.adt.tools;

import com.garnolor.adt.core.IEwfStoppableContext;
import com.garnolor.adt.internal.core.runtime.EwfExecutionStoppedException;

/**
 * Services to ease job stopping.
 */
public class EwfStopTools {
  /**
   * Static helpers only; the class is not meant to be instantiated.
   */
  private EwfStopTools() {}
  
  /**
   * Check if stop was initiated in given context
   * 
   * @param stoppableContext context to check
   * @throws EwfExecutionStoppedException if given context has initiated to stop processing
   */
  public static void checkStop(IEwfStoppableContext stoppableContext) throws EwfExecutionStoppedException {
    // Intended to be called at safe points in long-running work, so a stop request ends the work
    // by an exception.
    if (stoppableContext.isStopping()) {
      throw new EwfExecutionStoppedException();
    }
  }
}
