package com.garnolor.adt.internal.core.runtime;

/**
 * Exception in configuration of the workflow instance being started.
 */
public class EwfConfigException extends Exception {

  /**
   * Default UID.
   */
  private static final long serialVersionUID = -8195322649763351796L;

  /**
   * Keeps the underlying failure as the cause.
   */
  public EwfConfigException(String message, Throwable source) {
    super(message, source);
  }

}
