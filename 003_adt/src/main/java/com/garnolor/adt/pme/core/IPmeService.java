/*
 * A named service that executes a request element into a result element and exposes named
 * artifacts as streams.
 */
package com.garnolor.adt.pme.core;

import java.io.InputStream;
import java.util.Collection;

import org.w3c.dom.Element;

public interface IPmeService
{
  String getName();
  
  Collection<String> getArtifactNames();
  
  InputStream getArtifact(String artifactName);
  
  Element execute(Element el,
                  IPmeExecutionContext context)
    throws PmeException;
}
