// Stand-in for the host platform's Hadoop cluster declaration: name, execution mode and configuration.
package com.garnolor.dqc.tasks.hadoop.support;

public class Hadoop {
    private String name;
    private boolean nativeExecution;
    private HadoopConfig configuration;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** @return true when plans run natively on the cluster rather than through the launcher gateway */
    public boolean isNativeExecution() {
        return nativeExecution;
    }

    public void setNativeExecution(boolean nativeExecution) {
        this.nativeExecution = nativeExecution;
    }

    public HadoopConfig getConfiguration() {
        return configuration;
    }

    public void setConfiguration(HadoopConfig configuration) {
        this.configuration = configuration;
    }
}
