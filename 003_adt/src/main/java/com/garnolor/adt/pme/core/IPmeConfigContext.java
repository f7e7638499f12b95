/*
 * Gives configuration code access to component services, file resolution, a logger, disposal hooks
 * and the current artifact name; createLocalContext derives a context bound to another artifact
 * path.
 */
package com.garnolor.adt.pme.core;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.resources.local.PathException;

import java.io.File;

public interface IPmeConfigContext
{
  <T> T getComponentService(Class<T> clazz);
  
  File resolveFile(String name) throws PathException;
  
  IPmeConfigContext createLocalContext(File artifactPath);
  
  void addDisposableHandler(IDisposableHandler h);
  
  String getCurrentConfigurationArtifact();
  
  ILogger getLogger();
}
