package com.garnolor.adt.internal.core.runtime;

import com.garnolor.adt.core.EwfLinkEvaluation;

/**
 * Interface that can be used to be informed about task states and link evaluations within one execution.
 */
public interface IEwfTaskPlannerListener extends IEwfTaskProcessorListener {
  /**
   * Called when link is evaluated if it should be fired or not.
   *
   * @param sourceTaskId source task of the link
   * @param targetTaskId target task of the link
   * @param evaluation evaluation
   */
  public void linkEvaluated(String sourceTaskId, String targetTaskId, EwfLinkEvaluation evaluation);

}
