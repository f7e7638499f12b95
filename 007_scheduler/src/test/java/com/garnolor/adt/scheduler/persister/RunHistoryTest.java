package com.garnolor.adt.scheduler.persister;

import com.garnolor.adt.internal.core.runtime.services.SimpleDatabaseSupport;
import com.garnolor.adt.scheduler.job.RunResult;
import com.garnolor.adt.scheduler.job.RunResultInfo;
import com.garnolor.adt.scheduler.model.JobExecutionContext;
import com.garnolor.adt.scheduler.server.SchedulerEnvironment;
import com.garnolor.adt.web.SourceConfigBean;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.model.internal.modelimpl.DefaultFileSystem;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;
import com.garnolor.dqc.server.config.IServerConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Run history of a job: newest first, at most STATE_HISTORY_LIMIT runs, in a .sjr file or a database table. */
class RunHistoryTest {

    private static final String JOB = "main:job.sch";

    @TempDir
    File root;

    @Test
    void fileHistoryKeepsTheLimitDeletesTrimmedRunFoldersAndReloads() throws Exception {
        SchedulerEnvironment env = environment(new ServiceRegistry());
        FileStateResultPersister persister = new FileStateResultPersister();
        // 17 runs against a limit of 15: runs 17 down to 3 are kept, and runs 1 and 2 are trimmed
        // with their folders.
        persistRuns(env, persister, 17);

        RunResultInfo[] runs = persister.load(JOB);
        assertEquals(BaseLimitedHistoryPersister.STATE_HISTORY_LIMIT, runs.length);
        assertEquals(17, runs[0].getExecId());
        // Newest first, so the last of 15 is 17-14 = 3.
        assertEquals(3, runs[14].getExecId());
        assertFalse(new File(root, "res/exec_2_main@job.sch").exists());
        assertTrue(new File(root, "res/exec_3_main@job.sch").isDirectory());
        List<String> lines = Files.readAllLines(new File(root, "res/main@job.sch.sjr").toPath());
        assertEquals(15, lines.size());
        // Run 17 is odd, so it failed; the ';' inside the description stays part of the last
        // field.
        assertTrue(lines.get(0).matches("main:job\\.sch;17;\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d;ERROR;wf-17;failed; see log"), lines.get(0));
        // OK runs leave action id and description empty.
        assertTrue(lines.get(1).matches("main:job\\.sch;16;[^;]+;OK;;"), lines.get(1));

        FileStateResultPersister reloaded = new FileStateResultPersister();
        reloaded.initialize(env);
        RunResultInfo[] again = reloaded.load(JOB);
        assertEquals(15, again.length);
        assertEquals(RunResult.ERROR, again[0].getState());
        assertEquals("wf-17", again[0].getInvocatedActionId());
        assertEquals("failed; see log", again[0].getDescription());
        assertNull(again[1].getInvocatedActionId());
        // The file keeps dates only to the second, so they are compared in whole seconds.
        assertEquals(runs[1].getDate().getTime() / 1000, again[1].getDate().getTime() / 1000);
        // The next id continues after the highest stored one: 17+1 = 18.
        assertEquals("18", reloaded.getIdGenerator().getNextId());
        // An unknown job gives an empty array, not null.
        assertEquals(0, reloaded.load("main:other.sch").length);

        RunResultInfo twoLines = new RunResultInfo(new Date(), null, RunResult.ERROR);
        twoLines.setScheduleId(JOB);
        twoLines.setExecId(18);
        // A newline would split the record, so it is stored as a space.
        twoLines.setDescription("first line\nsecond line");
        reloaded.persist(JOB, new JobExecutionContext(env, JOB, 18, "tester"), twoLines);
        FileStateResultPersister third = new FileStateResultPersister();
        third.initialize(env);
        assertEquals("first line second line", third.load(JOB)[0].getDescription());
    }

    @Test
    void dbHistoryOnH2() throws Exception {
        String url = "jdbc:h2:" + new File(root, "db").getAbsolutePath();
        Files.writeString(new File(root, "rt.xml").toPath(), "<runtimeConfiguration><dataSources>"
                + "<item name='hist' driverClass='org.h2.Driver' url='" + url + "' user='sa' password=''/></dataSources></runtimeConfiguration>");
        // The dialect file maps the CLOB type for H2.
        Files.writeString(new File(root, "h2.dialect").toPath(), "CLOB=CLOB\n");
        // the test's own connection keeps the database open between the persister's connections
        try (Connection c = DriverManager.getConnection(url, "sa", "")) {
            ServiceRegistry registry = new ServiceRegistry();
            registry.registerService(IDatabaseSupport.class,
                    new SimpleDatabaseSupport(RuntimeConfigurationHelper.createConfiguration(new File(root, "rt.xml")).getDataSources()));
            SchedulerEnvironment env = environment(registry);
            DbStateResultPersister persister = new DbStateResultPersister();
            persister.setDataSource("hist");
            persister.setDialectFile("h2.dialect");
            // 16 runs keep 16 down to 2; run 1 and its folder are trimmed, and run 15, being odd,
            // failed.
            persistRuns(env, persister, 16);

            RunResultInfo[] runs = persister.load(JOB);
            assertEquals(15, runs.length);
            assertEquals(16, runs[0].getExecId());
            assertEquals(2, runs[14].getExecId());
            assertFalse(new File(root, "res/exec_1_main@job.sch").exists());
            assertEquals("failed; see log", runs[1].getDescription());
            persister.dispose();

            DbStateResultPersister reloaded = new DbStateResultPersister();
            reloaded.setDataSource("hist");
            reloaded.setDialectFile("h2.dialect");
            reloaded.initialize(env);
            RunResultInfo[] again = reloaded.load(JOB);
            assertEquals(15, again.length);
            assertEquals(RunResult.OK, again[0].getState());
            assertEquals(RunResult.ERROR, again[1].getState());
            assertEquals("wf-15", again[1].getInvocatedActionId());
            // The table keeps the full date, so it is compared exactly.
            assertEquals(runs[1].getDate(), again[1].getDate());
            assertEquals("17", reloaded.getIdGenerator().getNextId());
            reloaded.dispose();
            // Trimming also removes rows from the table, leaving 15 for this job.
            try (ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM schdef_job_exec_state WHERE schedule_id = 'main:job.sch'")) {
                rs.next();
                assertEquals(15, rs.getInt(1));
            }

            DbStateResultPersister unknown = new DbStateResultPersister();
            unknown.setDataSource("nope");
            // A data source not in the runtime configuration fails at initialize.
            assertThrows(IllegalStateException.class, () -> unknown.initialize(env));
        }
    }

    /**
     * Stores count runs as JobStarter does (ids from the persister, one exec folder each, dates one
     * minute apart); odd runs failed. Trimmed runs lose their folder as the scheduler component's
     * persister listener does it.
     */
    private void persistRuns(SchedulerEnvironment env, IRunResultPersister persister, int count) {
        persister.initialize(env);
        // The listener gets the job id and exec id of each trimmed run and deletes that run's
        // folder.
        persister.addPersisterListener((jobId, id) -> new JobExecutionContext(env, jobId, id, null).deleteResources(env.getLogger()));
        // Dates begin count minutes ago and step one minute, so all lie in the past and the last
        // run is the newest.
        long start = System.currentTimeMillis() - count * 60000L;
        for (int i = 1; i <= count; i++) {
            // Ids come from the persister's generator, so in a fresh root they run from 1 to
            // count.
            long id = Long.parseLong(persister.getIdGenerator().getNextId());
            JobExecutionContext context = new JobExecutionContext(env, JOB, id, "tester");
            // The exec folder is new, so mkdirs must create it.
            assertTrue(context.resolveResouceFile(".").mkdirs());
            RunResultInfo info = new RunResultInfo(new Date(start + i * 60000L), null, RunResult.OK);
            // Odd runs failed, each with its own action id.
            if (i % 2 == 1) {
                info.setState(RunResult.ERROR);
                info.setInvocatedActionId("wf-" + i);
                info.setDescription("failed; see log");
            }
            info.setScheduleId(JOB);
            info.setExecId(id);
            persister.persist(JOB, context, info);
        }
    }

    private SchedulerEnvironment environment(ServiceRegistry registry) throws Exception {
        new File(root, "jobs").mkdirs();
        DefaultFileSystem fs = new DefaultFileSystem(new File[] {root});
        IServerConfig config = (IServerConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IServerConfig.class},
                (p, m, a) -> m.getName().equals("getServiceRegistry") ? registry : m.getName().equals("getFileSystem") ? fs : null);
        SourceConfigBean source = new SourceConfigBean();
        source.setId("main");
        source.setPath("jobs");
        return new SchedulerEnvironment(new SourceConfigBean[] {source}, "res", config, new StdOutLogger("scheduler"));
    }
}
