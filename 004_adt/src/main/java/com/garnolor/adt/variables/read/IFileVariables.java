package com.garnolor.adt.variables.read;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.task.exec.EwfReadFileVariablesTask;
import com.garnolor.dqc.commons.annotations.AvailableImplementations;
import com.garnolor.dqc.model.validation.IValidatedConfigElement;

/**
 * Interface to be implemented by all types of reading properties from files.
 */
@AvailableImplementations({ReadPropertyFile.class})
public interface IFileVariables extends IValidatedConfigElement {
    // Builds the runnable task for one execution; the file path, encoding and line limit come from
    // taskConfig.
    IEwfTaskExecutable createInstance(IEwfTaskExecutionContext context, EwfReadFileVariablesTask taskConfig);
}
