package com.garnolor.adt.testutil;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.core.IEwfEnvironment;
import com.garnolor.adt.internal.core.resource.IEwfResourcesManager;
import com.garnolor.adt.internal.core.runtime.EwfWorkflowTools;
import com.garnolor.adt.internal.core.runtime.services.EwfConsoleEnvironment;
import com.garnolor.adt.runtime.IThreadRegister;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Runs a workflow the way EwfProcessor does after its licence check: plug-ins loaded, a console
 * environment over the runtime configuration, its resources manager started around the run.
 */
public class WorkflowRuns {

    /** Writes text to dir/name and returns the file. */
    public static File write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        // The name may hold subfolders, which are created first.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Runs the workflow; vars are name, value pairs. */
    public static EwfExecutionStatus run(File runtimeConfig, File workflow, File stateFile, String... vars) throws Exception {
        return start(runtimeConfig, workflow, stateFile, null, false, vars);
    }

    /** Resumes the run stored in resumeState; vars are name, value pairs. */
    public static EwfExecutionStatus resume(File runtimeConfig, File workflow, File resumeState, File stateFile, boolean forced, String... vars) throws Exception {
        return start(runtimeConfig, workflow, stateFile, resumeState, forced, vars);
    }

    /**
     * Both run and resume go through here; resumeState null means a fresh run.
     */
    private static EwfExecutionStatus start(File runtimeConfig, File workflow, File stateFile, File resumeState, boolean forced, String... vars) throws Exception {
        // Called only for its side effect of loading the plug-ins before the workflow is built.
        PluginConfiguration.getInstance();
        // Variable names are matched without regard to case.
        Map<String, VarValue> variables = new CaseInsensitiveKeyMap<VarValue>();
        // A trailing name with no value is dropped, e.g. ("a","1","b") sets only a.
        for (int i = 0; i + 1 < vars.length; i += 2) {
            variables.put(vars[i], new VarValue(vars[i + 1]));
        }
        // The workflow's own folder is the environment's base folder; getAbsoluteFile keeps
        // getParentFile from returning null for a bare file name.
        IEwfEnvironment env = new EwfConsoleEnvironment(RuntimeConfigurationHelper.createConfiguration(runtimeConfig), workflow.getAbsoluteFile().getParentFile());
        IEwfResourcesManager resMan = env.getService(IEwfResourcesManager.class);
        // Started before the run thread exists and stopped in finally, so it stops even if
        // creating the thread throws.
        resMan.start();
        try {
            EwfWorkflowTools.ExecutionSetup es = resumeState == null
                    ? EwfWorkflowTools.createWorkflowRunThread("test-" + workflow.getName(), env, workflow, stateFile, variables, true, null)
                    : EwfWorkflowTools.createWorkflowResumeThread("test-" + workflow.getName(), env, workflow, resumeState, stateFile, variables, forced, true, null);
            es.getThread().start();
            es.join();
            // Threads the run registered are finished before the resources manager stops, so none
            // outlive the resources they use.
            es.getExecutionInstance().getContext().getService(IThreadRegister.class).finishAll();
            return es.getStatus();
        } finally {
            resMan.stop();
        }
    }
}
