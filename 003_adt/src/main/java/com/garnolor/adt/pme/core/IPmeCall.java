package com.garnolor.adt.pme.core;

import org.w3c.dom.Element;

/**
 * Contract for a callable unit: configuration builds an executor once, and the executor then runs
 * per input element.
 */
public interface IPmeCall
{
  public static interface IPmeCallExecutor
  {
    /**
     * @param el
     *          input element of the call
     * @param debugLogger
     *          execution context
     * @return result of call
     * @throws PmeException
     */
    Element execute(Element el,
                    IPmeExecutionContext debugLogger)
      throws PmeException;
  }
  
  /**
   * Creates executor for the call with passed configuration.
   */
  IPmeCallExecutor createExecutor(IPmeConfigContext config)
    throws PmeConfigException;
}
