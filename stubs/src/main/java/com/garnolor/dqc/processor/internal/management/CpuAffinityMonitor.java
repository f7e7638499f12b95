// Stand-in for the host platform's CPU affinity monitor: Java cannot pin threads to CPUs, so it only logs the limit.
package com.garnolor.dqc.processor.internal.management;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

public class CpuAffinityMonitor {
    private final int cpuCount;

    public CpuAffinityMonitor(int cpuCount) {
        this.cpuCount = cpuCount;
    }

    public void start(ILogger logger) {
        logger.info("CPU limit " + cpuCount + " is not monitored (no CPU affinity control in the stand-in).");
    }
}
