/*
 * Looks up services by name, lists all of them, and builds execution contexts from call contexts.
 */
package com.garnolor.adt.pme.core;

import java.util.Collection;

public interface IPmeServiceContainer
{
  IPmeService getServiceByName(String name);
  
  Collection<IPmeService> getDefinedServices();
  
  IPmeExecutionContext makeExecutionContext(IPmeCallContext context);
}
