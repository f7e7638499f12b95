package com.garnolor.adt.model.persistence;

import com.garnolor.adt.core.EwfLinkEvaluation;

/**
 * Persisted evaluation of the link between two tasks.
 */
public class LinkEvaluationModel extends PersistedElementBase
{
  private final String from;
  private final String to;
  private final EwfLinkEvaluation state;

  public LinkEvaluationModel(String from, String to, EwfLinkEvaluation state)
  {
    this.from = from;
    this.to = to;
    this.state = state;
  }

  public String getFrom()
  {
    return from;
  }

  public String getTo()
  {
    return to;
  }

  public EwfLinkEvaluation getState()
  {
    return state;
  }

  /**
   * Builds a new model from these three fields only.
   */
  public LinkEvaluationModel makeCopy()
  {
    return new LinkEvaluationModel(from, to, state);
  }
}
