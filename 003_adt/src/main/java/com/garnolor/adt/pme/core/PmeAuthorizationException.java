/*
 * Signals a denied call with an empty message; the web receiver rethrows it as
 * AuthorizationException.
 */
package com.garnolor.adt.pme.core;

@SuppressWarnings("serial")
public class PmeAuthorizationException extends PmeException
{
  public PmeAuthorizationException()
  {
    super("");
  }
}
