/*
 * Holds a host's name, address and port, each set once in the constructor. The port is a boxed
 * Integer, so it can be null.
 */
package com.garnolor.adt.runtime;

import com.garnolor.adt.core.IEwfHostInfo;

public class EwfHostInfo implements IEwfHostInfo {

  private final String hostName;
  private final String hostAddress;
  private final Integer port;

  public EwfHostInfo(String hostName, String hostAddress, Integer port) {
    this.hostName = hostName;
    this.hostAddress = hostAddress;
    this.port = port;
  }

  @Override
  public String getHostName() {
    return hostName;
  }

  @Override
  public String getHostAddress() {
    return hostAddress;
  }

  @Override
  public Integer getHostPort() {
    return port;
  }

}
