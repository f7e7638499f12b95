package com.garnolor.adt.scheduler;

import com.garnolor.adt.scheduler.config.JobLoader;
import com.garnolor.adt.scheduler.config.ScheduleConfigBean;
import com.garnolor.adt.scheduler.persister.FileStateResultPersister;
import com.garnolor.adt.scheduler.server.SchedulerEnvironment;
import com.garnolor.adt.web.SourceConfigBean;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.model.internal.modelimpl.DefaultFileSystem;
import com.garnolor.dqc.server.config.IServerConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** .sch files loaded by the job loader and run through JobStarter, as the scheduler queue does. */
class ScheduleJobTest {

    @TempDir
    File root;

    @Test
    void shellScheduleRunsWithExecFolderLogsAndHistory() throws Exception {
        write("hello.sch", "<scheduleDefinition description='greet' scheduling='0,30 8-17 1-5 *'>"
                + "<job class='com.garnolor.adt.scheduler.job.RunShellScriptJob'><command>echo hello from $(pwd); echo oops 1&gt;&amp;2</command></job>"
                + "</scheduleDefinition>");
        // Minute 61 is out of range, so the job loads with a syntax error.
        write("bad.sch", "<scheduleDefinition scheduling='61 * * *'><job class='com.garnolor.adt.scheduler.job.RunShellScriptJob' command='true'/></scheduleDefinition>");
        // A .sch file with another root element is loaded but has no job config.
        write("other.sch", "<notificationHandler/>");
        // Only .sch files are loaded, so this one is not counted among the three jobs.
        write("skipped.xml", "<scheduleDefinition/>");
        SchedulerEnvironment env = environment();
        FileStateResultPersister persister = new FileStateResultPersister();
        persister.initialize(env);
        JobLoader loader = new JobLoader(env, persister);

        assertEquals(3, loader.getAllJobs().size());
        JobInfo bad = loader.getJobInfoById("main:bad.sch");
        assertFalse(bad.isOk());
        assertTrue(bad.getErrors()[0].startsWith("$#sch.validation.invalidSchedSyntax#$"), Arrays.toString(bad.getErrors()));
        JobInfo other = loader.getJobInfoById("main:other.sch");
        assertFalse(other.isOk());
        assertEquals("$#sch.validation.missingSchedJobConfig#$", other.getErrors()[0]);

        JobInfo job = loader.getJobInfoById("main:hello.sch");
        assertTrue(job.isOk(), Arrays.toString(job.getErrors()));
        assertNull(job.getLastRunDate());
        assertNotNull(job.getSchedulingStrategy().scheduleNext());
        JobStarter<ScheduleConfigBean> starter = new JobStarter<>(job, env, "tester");
        starter.start();
        // The join can return before the logs are complete, so they are polled below.
        starter.join(10000);

        File exec = new File(root, "res/exec_1_main@hello.sch");
        File stdout = new File(exec, "stdout.log");
        File stderr = new File(exec, "stderr.log");
        // Up to 100 polls of 50 ms, until stdout is finished and stderr has its line.
        for (int i = 0; i < 100 && !(read(stdout).contains("Finished!") && read(stderr).contains("oops")); i++) {
            Thread.sleep(50);
        }
        assertTrue(read(stdout).contains("hello from " + new File(root, "jobs").getCanonicalPath()), read(stdout));
        assertEquals("oops", read(stderr).trim());
        List<String> history = Files.readAllLines(new File(root, "res/main@hello.sch.sjr").toPath());
        assertEquals(1, history.size());
        // Fields: job id; exec id; date with seconds; state; action id and description, both empty
        // for an OK run.
        assertTrue(history.get(0).matches("main:hello\\.sch;1;\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d;OK;;"), history.get(0));
        // The last run date is only seen after reload reads the history again.
        job.reload();
        assertNotNull(job.getLastRunDate());
    }

    @Test
    void disablingRewritesTheFileAndItLoadsBack() throws Exception {
        write("job.sch", "<scheduleDefinition description='d' scheduling='0 1 * *'>"
                + "<job class='com.garnolor.adt.scheduler.job.RunShellScriptJob' interpreter='/bin/bash' workingDir='w'><command>echo a &amp;&amp; echo b</command></job>"
                + "</scheduleDefinition>");
        SchedulerEnvironment env = environment();
        FileStateResultPersister persister = new FileStateResultPersister();
        persister.initialize(env);
        JobLoader loader = new JobLoader(env, persister);
        // Disabling rewrites the file; a new loader must read it back disabled and with the job
        // config still valid.
        loader.getJobInfoById("main:job.sch").setEnabled(false);

        JobInfo again = new JobLoader(env, persister).getJobInfoById("main:job.sch");
        assertFalse(again.isEnabled());
        assertTrue(again.isOk(), Arrays.toString(again.getErrors()));
    }

    private void write(String name, String text) throws Exception {
        File f = new File(root, "jobs/" + name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    private static String read(File f) throws Exception {
        return f.exists() ? Files.readString(f.toPath()) : "";
    }

    private SchedulerEnvironment environment() throws Exception {
        // The jobs folder must exist even when a test writes no job files.
        new File(root, "jobs").mkdirs();
        ServiceRegistry registry = new ServiceRegistry();
        DefaultFileSystem fs = new DefaultFileSystem(new File[] {root});
        // Only getServiceRegistry and getFileSystem answer; every other method returns null.
        IServerConfig config = (IServerConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IServerConfig.class},
                (p, m, a) -> m.getName().equals("getServiceRegistry") ? registry : m.getName().equals("getFileSystem") ? fs : null);
        SourceConfigBean source = new SourceConfigBean();
        source.setId("main");
        source.setPath("jobs");
        return new SchedulerEnvironment(new SourceConfigBean[] {source}, "res", config, new StdOutLogger("scheduler"));
    }
}
