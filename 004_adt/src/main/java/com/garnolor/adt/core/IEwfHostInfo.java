/*
 * Host name, address and port reported for an execution.
 */
package com.garnolor.adt.core;

public interface IEwfHostInfo {
    String getHostName();
    String getHostAddress();
    Integer getHostPort();
}
