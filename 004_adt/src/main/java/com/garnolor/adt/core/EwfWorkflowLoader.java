/*
 * Static entry point that loads a workflow from a config file for a source id. The two-argument
 * form skips reading input-variable comments. Both forms delegate to InternalWorkflowLoader and
 * pass any exception through.
 */
package com.garnolor.adt.core;

import com.garnolor.adt.internal.core.InternalWorkflowLoader;

import java.io.File;

public class EwfWorkflowLoader {
    private EwfWorkflowLoader() {
        //hidden
    }

    public static IEwfExecutionWorkflow load(String sourceId, File configFile) throws Exception {
        return load(sourceId, configFile, false);
    }

    public static IEwfExecutionWorkflow load(String sourceId, File configFile,
            boolean readCommentsForInputVariables) throws Exception {

        return InternalWorkflowLoader.load(sourceId, configFile, readCommentsForInputVariables);
    }
}
