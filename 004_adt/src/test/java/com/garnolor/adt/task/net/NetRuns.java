package com.garnolor.adt.task.net;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.testutil.WorkflowRuns;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Runs a one-task workflow in a folder and reads back what the task logged. */
final class NetRuns {

    private NetRuns() {
    }

    /**
     * Runs the task (its executable element) with the given runtime configuration content; the
     * workflow, its state and the task resources (logs) stay in dir.
     */
    static EwfExecutionStatus run(File dir, String runtimeConfig, String executable) throws Exception {
        // The resources folder lies under dir/res, so log() finds every run's task.log there.
        File rt = WorkflowRuns.write(dir, "rt.xml", "<runtimeConfiguration resourcesFolder='"
                + new File(dir, "res").getAbsolutePath() + "'>" + runtimeConfig + "</runtimeConfiguration>");
        File wf = WorkflowRuns.write(dir, "wf.xml", "<workflow name='net'><tasks><task id='t'>" + executable
                + "</task></tasks></workflow>");
        return WorkflowRuns.run(rt, wf, new File(dir, "wf.wis"));
    }

    /** @return the task logs of all runs in dir */
    static String log(File dir) throws IOException {
        // Files.walk holds the folder open until the stream is closed; it walks the whole tree
        // because each run logs into its own nested folder.
        try (Stream<java.nio.file.Path> files = Files.walk(new File(dir, "res").toPath())) {
            return files.filter(p -> p.getFileName().toString().equals("task.log")).map(p -> read(p.toFile()))
                    .collect(Collectors.joining("\n"));
        }
    }

    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Unchecked, so read can be used inside the lambda in log() and inline in assertions.
            throw new IllegalStateException(e);
        }
    }
}
