/*
 * Context shared by one workflow instance. It registers and serves services by class, holds
 * variables, and resolves config and resource paths to files or resources. It also evaluates the
 * final state, supplies logging and the user name, and can stop the run. EwfExecutionState reads
 * its variable support, final-state result and workflow id from here.
 */
package com.garnolor.adt.core;

import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.ResourcePathException;

import java.io.File;
import java.util.Map;

public interface IEwfExecutionContext extends IEwfStoppableContext {
    <T> void registerService(Class<T> serviceClass, T service);

    <T> T getService(Class<T> serviceClass);

    IEwfEnvironment getEnvironment();

    Map<String,VarValue> getVariables();

    File resolveConfigFile(String path);

    IResource resolveConfigResource(String path) throws ResourcePathException;

    IResource resolveResource(String path) throws ResourcePathException;

    File resolveResourceFile(String path);

    String getInstanceId();

    String getWorkflowId();

    Boolean evaluateFinalState();

    ILogger getLogger();

    void stop();

    String getUserName();
}
