/*
 * Holds one validation message: a severity, a message key and the parameters for that key.
 */
package com.garnolor.adt.internal.core.model.validation;

import com.garnolor.dqc.model.messages.Severity;

public class Message {

  private final String key;
  private final Severity severity;
  /**
   * The array is stored and returned by reference, so a caller that changes it changes this
   * message.
   */
  private final Object[] parameters;

  public Message(Severity severity, String key, Object[] params) {
    this.severity = severity;
    this.key = key;
    this.parameters = params;
  }

  public String getKey() {
    return key;
  }

  public Severity getSeverity() {
    return severity;
  }

  public Object[] getParameters() {
    return parameters;
  }
}
