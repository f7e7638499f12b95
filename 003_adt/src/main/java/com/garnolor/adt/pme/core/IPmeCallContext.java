package com.garnolor.adt.pme.core;

import com.garnolor.dqc.commons.security.IIdentity;

/**
 * Additional non-functional information about call.
 */
public interface IPmeCallContext
{
  /**
   * Identity of the caller on whose behalf the call runs.
   */
  IIdentity getIdentity();
}
