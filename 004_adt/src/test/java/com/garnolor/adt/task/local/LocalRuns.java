package com.garnolor.adt.task.local;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.adt.internal.core.runtime.EwfConfigException;
import com.garnolor.adt.model.persistence.TaskPersistModel;
import com.garnolor.adt.model.persistence.WorkflowPersistModel;
import com.garnolor.adt.model.storage.FileStateStorage;
import com.garnolor.adt.testutil.WorkflowRuns;
import com.garnolor.dqc.commons.logging.config.LoggingConfigImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs one-off workflows of local tasks in a folder (the workflow folder; task resources go to
 * dir/res) and reads the state file they leave.
 */
final class LocalRuns {

    /**
     * These prefixes are put in front of the short class names passed to task and op.
     */
    static final String EXEC = "com.garnolor.adt.task.exec.";
    static final String OPS = "com.garnolor.adt.file.operations.";

    final File dir;
    EwfExecutionStatus status;
    WorkflowPersistModel state;
    private int runs;

    LocalRuns(File dir) {
        this.dir = dir;
    }

    /** A task whose executable is EXEC + cls, with the given attributes and inner XML. */
    static String task(String id, String cls, String attrs, String body) {
        // Attributes and body are inserted as they are, so a value must not contain a single quote
        // or markup. Only sh escapes its command.
        return "<task id='" + id + "'><executable class='" + EXEC + cls + "' " + attrs + ">" + body + "</executable></task>";
    }

    /** A file operation task running the operation OPS + op with the given attributes and inner XML. */
    static String op(String id, String op, String attrs, String body) {
        return task(id, "EwfFileOperationTask", "", "<operation class='" + OPS + op + "' " + attrs + ">" + body + "</operation>");
    }

    /** A shell script task; the command is escaped for XML. */
    static String sh(String id, String command, String attrs) {
        return task(id, "EwfShellScriptTask", attrs, "<command>" + command.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</command>");
    }

    /** Runs a workflow (continueOnFailure) of the given tasks and links; vars are name, value pairs. */
    EwfExecutionStatus run(String tasks, String links, String... vars) throws Exception {
        // Only the names go into the workflow's input list; the name, value pairs themselves are
        // passed to WorkflowRuns.run.
        String inputs = "";
        for (int i = 0; i < vars.length; i += 2) {
            inputs += "<item name='" + vars[i] + "'/>";
        }
        // Each run gets its own workflow and state file, numbered by runs, so a second run in one
        // test never reads the first run's state. rt.xml is simply rewritten.
        File wf = WorkflowRuns.write(dir, "wf" + (++runs) + ".xml", "<workflow name='w' continueOnFailure='true'><variables><input>" + inputs
                + "</input></variables><tasks>" + tasks + "</tasks><links>" + links + "</links></workflow>");
        File rt = WorkflowRuns.write(dir, "rt.xml", "<runtimeConfiguration resourcesFolder='" + new File(dir, "res") + "'/>");
        File stateFile = new File(dir, "state" + runs + ".wis");
        status = WorkflowRuns.run(rt, wf, stateFile, vars);
        // state always holds the last run, and taskState, task, var and resource all read from it.
        state = FileStateStorage.fromFile(stateFile, new LoggingConfigImpl().createLogger()).loadModel();
        return status;
    }

    /** Runs the workflow expecting validation to refuse it; returns what was printed. */
    String refused(String tasks) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The validation messages are checked in what is printed, so stdout is captured for the
        // length of the run.
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            run(tasks, "");
            // Reaching this line means the workflow was accepted. AssertionError is not an
            // EwfConfigException, so it propagates to the test.
            throw new AssertionError("validation passed");
        } catch (EwfConfigException e) {
            return bytes.toString("UTF-8");
        } finally {
            // Restored in finally so that a failing run never leaves System.out redirected for
            // later tests.
            System.setOut(out);
        }
    }

    EwfTaskStatus taskState(String id) {
        return state.findTaskModel(id).getState();
    }

    TaskPersistModel task(String id) {
        return state.findTaskModel(id);
    }

    /** The value of a finished task's variable, null when it has none. */
    Object var(String task, String name) {
        // Matched by task id and variable name. Tests use the null result to mean "not set".
        for (WorkflowPersistModel.TaskVariableModel v : state.getTaskVariables()) {
            if (v.getTaskName().equals(task) && v.getName().equals(name)) {
                return v.getValue().getValue();
            }
        }
        return null;
    }

    File file(String name) {
        return new File(dir, name);
    }

    String read(String name) throws IOException {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    /** A file in the resource folder of the last run's task. */
    File resource(String taskId, String name) {
        for (WorkflowPersistModel.VariableModel v : state.getWfVariables()) {
            if (v.getName().equals("ewf_private_folder")) {
                // A task's folder is task_<id> inside the folder stored as ewf_private_folder.
                return new File(v.getValue().getStringValue(null), "task_" + taskId + "/" + name);
            }
        }
        throw new AssertionError("no private folder in the state");
    }

    /** The text of a file in the resource folder of the last run's task. */
    String resourceText(String taskId, String name) throws IOException {
        return new String(Files.readAllBytes(resource(taskId, name).toPath()), StandardCharsets.UTF_8);
    }

    void write(String name, String text) throws IOException {
        WorkflowRuns.write(dir, name, text);
    }
}
