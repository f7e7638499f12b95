/*
 * Base checked exception for PME execution; the message-only constructor is protected and used by
 * subclasses such as PmeConfigException.
 */
package com.garnolor.adt.pme.core;

public class PmeException
  extends Exception
{
  private static final long serialVersionUID = -3517268879522586138L;
  
  public PmeException(String message,
                      Throwable cause)
  {
    super(message, cause);
  }
  
  public PmeException(Throwable cause)
  {
    super(cause);
  }
  
  protected PmeException(String message)
  {
    super(message);
  }
}
