/*
 * Description of one configured resource: its id, name and the largest number of units that can be
 * handed out.
 */
package com.garnolor.adt.internal.core.resource.impl;

public class EwfResourceInfo
{
  private int maxUnits;
  private String name;
  private String id;
  
  public EwfResourceInfo(String id, String name, int units)
  {
    this.id = id;
    this.name = name;
    this.maxUnits = units;
  }
  
  public int getMaxUnits()
  {
    return this.maxUnits;
  }
  
  public String getId()
  {
    return this.id;
  }
  
  public String getName()
  {
    return this.name;
  }
}
