/*
 * Configuration error tied to a file; keeps the file name and problem separately and joins them as
 * the message, e.g. 'service.xml: missing location'.
 */
package com.garnolor.adt.pme.core;

public class PmeConfigException
  extends PmeException
{
  private static final long serialVersionUID = 5733510008588851880L;
  
  private final String configFileName;
  
  private final String problem;
  
  public PmeConfigException(String configFileName,
                            String problem)
  {
    super(configFileName + ": " + problem);
    this.configFileName = configFileName;
    this.problem = problem;
  }
  
  public String getConfigFileName()
  {
    return configFileName;
  }
  
  public String getProblem()
  {
    return problem;
  }
}
