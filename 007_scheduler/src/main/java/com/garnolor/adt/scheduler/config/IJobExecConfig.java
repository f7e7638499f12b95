package com.garnolor.adt.scheduler.config;

import com.garnolor.adt.scheduler.model.IJobExecutionContext;

import java.util.List;

/**
 * Defines contract for job-specific configuration
 * 
 * 
 */
public interface IJobExecConfig {
    /**
     * Goes through the configuration and adds messages for invalid rules in given container of errors.
     * Altogether, configuration is valid if no message was generated for it, according to the
     * implementation.
     * 
     * @param errors
     *            a container for error messages.Never null
     */
    public void validate(List<String> errors);

    /**
     * Creates an instance of executable job from given configuration. Presumes the configuration is valid
     * enough to do so.
     */
    public IJobExecInstance createInstance(IJobExecutionContext jobContext);

    /**
     * Short summary appended to the log lines for start and end of a run.
     */
    public String getInfo();
}
