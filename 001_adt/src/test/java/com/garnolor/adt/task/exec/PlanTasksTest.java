package com.garnolor.adt.task.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.internal.core.runtime.EwfConfigException;
import com.garnolor.adt.testutil.HostHome;
import com.garnolor.adt.testutil.WorkflowRuns;
import com.garnolor.dqc.commons.paths.PathsHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** The plan tasks in console workflow runs: in-process, as a child JVM, and the server-only VFS reload. */
class PlanTasksTest {

    /** One host home per JVM: BootstrapJar keeps the first jar it finds for the JVM's lifetime. */
    @TempDir
    static Path homeDir;

    /**
     * Per-test folder for rt.xml, the plans, the run folders under res and the out paths, so one
     * test never reads another test's logs.
     */
    @TempDir
    Path dir;

    private File rt;

    @BeforeAll
    static void layOutHome() throws Exception {
        HostHome.layOut(homeDir.toFile());
    }

    @BeforeEach
    void setUp() throws Exception {
        // The resources folder res is where each run gets its private folder, which log()
        // searches. DATA is the runtime path variable the plan tasks must report beside the task's
        // own OUT.
        rt = WorkflowRuns.write(dir.toFile(), "rt.xml", "<runtimeConfiguration resourcesFolder='" + dir.resolve("res")
                + "'><pathVariables><item name='DATA' value='" + dir.resolve("data") + "'/></pathVariables></runtimeConfiguration>");
        // Only p.plan exists, so the input name "nope" gives the missing-plan case.
        WorkflowRuns.write(dir.toFile(), "plans/p.plan", "plan");
    }

    @AfterEach
    void clearHome() {
        // The as-process tests set the home property; it is cleared so the console validation test
        // still sees no home folder.
        System.clearProperty(PathsHelper.HOME_PROPERTY);
    }

    private File workflow(String taskClass, String settings) throws Exception {
        // The input variable name feeds both ${name} in the plan file path and the OUT path
        // variable.
        return WorkflowRuns.write(dir.toFile(), "wf.xml", "<workflow name='w'><variables><input><item name='name'/></input></variables>"
                + "<tasks><task id='t'><executable class='" + taskClass + "'>" + settings + "</executable></task></tasks></workflow>");
    }

    private String plan(String extra) {
        // The expression 5 + 5 must reach the plan as limit=10, and none evaluates to null to test
        // how each task hands on a null parameter.
        return "<planFile>plans/${name}.plan</planFile>" + extra
                + "<parameters><item name='limit' expression='5 + 5'/><item name='none' expression='null'/></parameters>"
                + "<pathVariables><item name='OUT' value='" + dir.resolve("out") + "/${name}'/></pathVariables>";
    }

    /** A log file of task t in the run's private folder (res/wfinst_ID/task_t). */
    private String log(String name) throws Exception {
        try (Stream<Path> files = Files.walk(dir.resolve("res"))) {
            // The run folder's id is not known here, so the tree is walked for the first
            // task_t/name file; orElseThrow fails the test when the log is missing.
            return Files.readString(files.filter(f -> f.endsWith(Paths.get("task_t", name))).findFirst().orElseThrow());
        }
    }

    /** The child's output; its reader thread may still be copying the last lines when the task ends. */
    private String childOutput() throws Exception {
        String out = log("stdout.log");
        // Polls at most 200 times 50 ms, about 10 s. After that the partial output is returned, so
        // the failing assertion shows what arrived.
        for (int i = 0; i < 200 && !out.contains("INFO: Finished!"); i++) {
            Thread.sleep(50);
            out = log("stdout.log");
        }
        return out;
    }

    private static String console(Executable run) throws Throwable {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is on so every line lands in buf before System.out is restored.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            run.execute();
        } finally {
            // Restored in finally so a throwing run does not leave later tests writing into buf.
            System.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    @Test
    void inProcessPlanGetsParametersPathVariablesAndParallelism() throws Exception {
        File wf = workflow(EwfDqcTask.class.getName(), plan("<parallelismLevel>2</parallelismLevel>"));
        assertEquals(EwfExecutionStatus.FINISHED_OK, WorkflowRuns.run(rt, wf, null, "name", "p"));
        String log = log("task.log");
        // The plan path keeps the "./" of the resolved planFile, as java.io.File joins it.
        assertTrue(log.contains("Plan: " + new File(dir.toFile(), "./plans/p.plan").getPath()), log);
        // a null parameter is handed on as a null entry in-process
        assertTrue(log.contains("limit=10") && log.contains("none=null"), log);
        assertTrue(log.contains("path variables {OUT=" + dir.resolve("out/p") + "} over roots [" + dir + "], path variables {DATA="), log);
        assertTrue(log.contains("Parallelism level: 2") && log.contains("INFO: Finished!"), log);
    }

    @Test
    void inProcessMissingPlanFileIsAModelErrorAndNothingRuns() throws Exception {
        File wf = workflow(EwfDqcTask.class.getName(), plan(""));
        assertEquals(EwfExecutionStatus.FINISHED_FAILURE, WorkflowRuns.run(rt, wf, null, "name", "nope"));
        String log = log("task.log");
        assertTrue(log.contains("ERROR: plan: Plan file " + new File(dir.toFile(), "./plans/nope.plan").getPath() + " does not exist."), log);
        assertFalse(log.contains("Running runtime"), log);
    }

    @Test
    void asProcessPlanRunsInChildJvmStartedFromHostHome() throws Exception {
        // The child JVM is started from this home, laid out once in layOutHome.
        System.setProperty(PathsHelper.HOME_PROPERTY, homeDir.toString());
        File wf = workflow(EwfDqcAsProcessTask.class.getName(), plan("<parallelismLevel>3</parallelismLevel>"));
        assertEquals(EwfExecutionStatus.FINISHED_OK, WorkflowRuns.run(rt, wf, null, "name", "p"));
        String out = childOutput();
        assertTrue(out.contains("-classpath " + homeDir.resolve("lib/boot/cif-bootstrap-1.0.jar")
                + " com.garnolor.dqc.bootstrap.DqcBootstrap " + homeDir + " com.garnolor.dqc.processor.bin.CifProcessor -runtimeConfig "), out);
        // a null parameter is left off the command line
        assertTrue(out.contains("Parameters: {limit=10}"), out);
        assertTrue(out.contains("OUT=" + dir.resolve("out/p")) && out.contains("DATA=" + dir.resolve("data")), out);
        assertTrue(out.contains("Parallelism level: 3") && out.contains("Plan run finished"), out);
        assertTrue(log("task.log").contains("finished successfully"), log("task.log"));
    }

    @Test
    void asProcessMissingPlanFileFailsWithTheChildExitCode() throws Exception {
        System.setProperty(PathsHelper.HOME_PROPERTY, homeDir.toString());
        File wf = workflow(EwfDqcAsProcessTask.class.getName(), plan(""));
        assertEquals(EwfExecutionStatus.FINISHED_FAILURE, WorkflowRuns.run(rt, wf, null, "name", "nope"));
        assertTrue(childOutput().contains("Model is not valid."), childOutput());
        assertTrue(log("task.log").contains("failed with code '1'"), log("task.log"));
    }

    @Test
    void consoleValidationRejectsVfsReloadMissingHostHomeAndNegativeParallelism() throws Throwable {
        // With the variable set, the home folder would be known and "not known" would not be
        // printed.
        assumeTrue(System.getenv(PathsHelper.HOME_VARIABLE) == null, "DQC_HOME is set in the environment");
        File wf = WorkflowRuns.write(dir.toFile(), "wf.xml", "<workflow name='w'><tasks>"
                + "<task id='vfs'><executable class='com.garnolor.adt.dqc.tasks.EwfReloadVfsTask'/></task>"
                + "<task id='proc'><executable class='" + EwfDqcAsProcessTask.class.getName()
                + "'><planFile>plans/p.plan</planFile><parallelismLevel>-1</parallelismLevel></executable></task>"
                + "</tasks></workflow>");
        // All four problems must show on the console before EwfConfigException, so validation
        // reports every task rather than stopping at the first.
        String out = console(() -> assertThrows(EwfConfigException.class, () -> WorkflowRuns.run(rt, wf, null)));
        assertTrue(out.contains("Task vfs can run only on the workflow server."), out);
        assertTrue(out.contains("The versioned file system service is not available"), out);
        assertTrue(out.contains("The platform home folder is not known"), out);
        assertTrue(out.contains("Parallelism level -1 is not valid"), out);
    }
}
