/*
 * Configuration of a debug logger that creates the record provider used for executions; FileLogger
 * is the listed implementation.
 */
package com.garnolor.adt.pme.core;

import com.garnolor.adt.pme.debug.FileLogger;
import com.garnolor.dqc.commons.annotations.AvailableImplementations;

@AvailableImplementations({ FileLogger.class })
public interface IPmeDebugLoggerConfig
{
  IPmeDebugRecordProvider createInstance(IPmeConfigContext context)
    throws PmeConfigException;
}
