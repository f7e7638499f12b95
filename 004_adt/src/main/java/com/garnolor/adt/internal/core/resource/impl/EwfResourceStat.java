/*
 * Pairs a resource's description with the number of its units allocated when the stat was built.
 */
package com.garnolor.adt.internal.core.resource.impl;

public class EwfResourceStat
{
  private EwfResourceInfo ri;
  private int allocated;
  
  public EwfResourceStat(EwfResourceInfo ri, int allocated)
  {
    this.ri = ri;
    this.allocated = allocated;
  }
  
  public int getUnitsUsed()
  {
    return this.allocated;
  }
  
  public EwfResourceInfo getResourceInfo()
  {
    return this.ri;
  }
}
