package com.garnolor.adt.task.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import org.junit.jupiter.api.io.TempDir;

/** The cluster plan task in console workflow runs, with clusters declared in the runtime configuration. */
class EwfRunBDEPlanTaskTest {

    /** One host home per JVM: BootstrapJar keeps the first jar it finds for the JVM's lifetime. */
    @TempDir
    static Path homeDir;

    /**
     * Per-test folder holding rt.xml, wf.xml, the plan and the res folder that log() searches.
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
        // Set before every test because clearHome removes it after each one.
        System.setProperty(PathsHelper.HOME_PROPERTY, homeDir.toString());
        // SIMPLE authentication with user ann; the first test expects it in the child's output as
        // auth.type=basic and basic.user=ann.
        String auth = "<serviceConfigs><item class='com.garnolor.dqc.tasks.hadoop.support.launcher.LauncherServiceConfig' authenticationType='SIMPLE'/></serviceConfigs>"
                + "<authenticationConfigs><item class='com.garnolor.dqc.tasks.hadoop.support.authentication.SimpleAuthenticationConfig' user='ann' password='secret'/></authenticationConfigs>";
        // Cluster lab points to a gateway URL, and cluster native sets nativeExecution, which the
        // task must reject.
        rt = WorkflowRuns.write(dir.toFile(), "rt.xml", "<runtimeConfiguration resourcesFolder='" + dir.resolve("res") + "'>"
                + "<contributedSupports><item class='com.garnolor.dqc.tasks.hadoop.support.HadoopSupport'><clusters>"
                + "<item name='lab'><configuration><configuration>restapi.bde.gateway.launcher.url=http://127.0.0.1:8099/launch</configuration>" + auth + "</configuration></item>"
                + "<item name='native' nativeExecution='true'><configuration>" + auth + "</configuration></item>"
                + "</clusters></item></contributedSupports></runtimeConfiguration>");
        // Relative plan path; the child gets it as dir + "./plans/p.jpp".
        WorkflowRuns.write(dir.toFile(), "plans/p.jpp", "plan");
    }

    @AfterEach
    void clearHome() {
        System.clearProperty(PathsHelper.HOME_PROPERTY);
    }

    /**
     * The cluster text is inserted verbatim, so "${cluster}" is resolved from the input variable
     * at run time. The parameter expression 5 + 5 is expected as -params.limit=10.
     */
    private File workflow(String cluster) throws Exception {
        return WorkflowRuns.write(dir.toFile(), "wf.xml", "<workflow name='w'><variables><input><item name='cluster'/></input></variables>"
                + "<tasks><task id='t'><executable class='" + EwfRunBDEPlanTask.class.getName() + "'>"
                + "<hadoopSource>" + cluster + "</hadoopSource><executionEngine>MAP_REDUCE</executionEngine><planPath>plans/p.jpp</planPath>"
                + "<parameters><item name='limit' expression='5 + 5'/></parameters>"
                + "<pathVariables><item name='OUT' value='" + dir.resolve("out") + "'/></pathVariables>"
                + "</executable></task></tasks></workflow>");
    }

    /** A log file of task t in the run's private folder (res/wfinst_ID/task_t). */
    private String log(String name) throws Exception {
        // orElseThrow fails with NoSuchElementException until the task has created the named log.
        try (Stream<Path> files = Files.walk(dir.resolve("res"))) {
            return Files.readString(files.filter(f -> f.endsWith(Paths.get("task_t", name))).findFirst().orElseThrow());
        }
    }

    @Test
    void planRunsThroughLauncherOnClusterNamedByVariable() throws Exception {
        assertEquals(EwfExecutionStatus.FINISHED_OK, WorkflowRuns.run(rt, workflow("${cluster}"), null, "cluster", "lab"));
        // the child's reader thread may still be copying the last lines when the task ends
        String out = log("stdout.log");
        // Polls for up to 200 × 50 ms = 10 s before the asserts read the output.
        for (int i = 0; i < 200 && !out.contains("INFO: Finished!"); i++) {
            Thread.sleep(50);
            out = log("stdout.log");
        }
        assertTrue(out.contains("-classpath " + homeDir.resolve("lib/boot/commons-1.0.jar") + " com.garnolor.dqc.commons.launch.RunnerMain "), out);
        assertTrue(out.contains("auth.type=basic") && out.contains("basic.user=ann") && out.contains("engine.type=MAP_REDUCE"), out);
        assertTrue(out.contains("lcp.runtime=" + homeDir.resolve("lib") + "/*.jar"), out);
        assertTrue(out.contains("Class to launch: com.garnolor.dqc.hadoop.plan.GatewayMainLaunchPlan"), out);
        // MAP_REDUCE is expected to appear as -execType M.
        assertTrue(out.contains("-gateway, http://127.0.0.1:8099/launch, -execType, M, -params.limit=10, " + new File(dir.toFile(), "./plans/p.jpp")), out);
        // the task's path variables reach the child through the runtime configuration it writes
        assertTrue(log("runtime-config.xml").contains("<item name=\"OUT\" value=\"" + dir.resolve("out") + "\"/>"), log("runtime-config.xml"));
        assertTrue(log("task.log").contains("finished successfully"), log("task.log"));
    }

    @Test
    void nativeClusterIsRejectedInValidationAndUnknownClusterFailsBeforeLaunch() throws Throwable {
        // Captures stdout because the validation message is printed there. It is restored in
        // finally so later tests still print.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            assertThrows(EwfConfigException.class, () -> WorkflowRuns.run(rt, workflow("native"), null, "cluster", ""));
        } finally {
            System.setOut(old);
        }
        assertTrue(buf.toString(StandardCharsets.UTF_8).contains("Cluster native uses native execution, which this task does not support."), buf.toString());

        // An undeclared cluster does not fail validation; it ends the run with FINISHED_FAILURE.
        assertEquals(EwfExecutionStatus.FINISHED_FAILURE, WorkflowRuns.run(rt, workflow("${cluster}"), null, "cluster", "nope"));
        // With no "Command:" line, the task failed before any child was launched.
        assertFalse(log("task.log").contains("Command:"), log("task.log"));
    }
}
