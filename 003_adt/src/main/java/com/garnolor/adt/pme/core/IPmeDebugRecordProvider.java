/*
 * Creates a debug record for each execution context; DUMMY returns the no-op IPmeDebugRecord.DUMMY
 * for every context.
 */
package com.garnolor.adt.pme.core;

public interface IPmeDebugRecordProvider
{
  public static final IPmeDebugRecordProvider DUMMY = new IPmeDebugRecordProvider() {
    @Override
    public IPmeDebugRecord createRecord(IPmeExecutionContext ctx)
    {
      return IPmeDebugRecord.DUMMY;
    }
  };
  
  IPmeDebugRecord createRecord(IPmeExecutionContext context);
}
