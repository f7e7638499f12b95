/*
 * Configuration that builds, from a config context, the handler that executes messages and serves
 * artifacts; configuration problems surface as PmeConfigException.
 */
package com.garnolor.adt.pme.core;

import java.io.InputStream;
import java.util.Collection;

import org.w3c.dom.Element;

public interface IPmeServiceHandlerConfig
{
  public static interface IServiceHandler
  {
    Element execute(Element message,
                    IPmeExecutionContext context)
      throws PmeException;
    
    Collection<String> getArtifactNames();
    
    InputStream getArtifact(String artifactName);
  }
  
  IServiceHandler createHandler(IPmeConfigContext context)
    throws PmeConfigException;
}
