package com.garnolor.adt.internal.core.runtime;

/**
 * Exception thrown during execution if it was explicitely stopped from outside.
 */
public class EwfExecutionStoppedException extends EwfRuntimeException {

  /**
   * Default UID.
   */
  private static final long serialVersionUID = -6198951171450671752L;

  /**
   * Default message for a stop requested from outside.
   */
  public EwfExecutionStoppedException() {
    super("Execution stopped");
  }

  public EwfExecutionStoppedException(String message) {
    super(message);
  }
}
