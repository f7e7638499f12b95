package com.garnolor.adt.task.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.adt.model.persistence.WorkflowPersistModel;
import com.garnolor.adt.model.storage.FileStateStorage;
import com.garnolor.adt.testutil.WorkflowRuns;
import com.garnolor.dqc.commons.logging.config.LoggingConfigImpl;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Trigger-workflow and for-each tasks in console runs (behind the licence), through ProcessorWorkflowInvocationService. */
class ForEachAndTriggerTest {

    @TempDir
    File dir;

    private File rt(String dataSources) throws Exception {
        return WorkflowRuns.write(dir, "rt.xml", "<runtimeConfiguration resourcesFolder='" + dir + "'>" + dataSources + "</runtimeConfiguration>");
    }

    /** child.xml appends "tag item" to out.txt; it fails when item is "bad". */
    private void child() throws Exception {
        WorkflowRuns.write(dir, "child.xml", "<workflow name='child'><variables><input><item name='tag'/><item name='item'/></input></variables><tasks>"
                + "<task id='t'><executable class='com.garnolor.adt.task.exec.EwfShellScriptTask'><command>echo $#{tag} $#{item} &gt;&gt; "
                + dir + "/out.txt; test $#{item} != bad</command></executable></task></tasks></workflow>");
    }

    private static String forEach(String id, String type, boolean breakOnError, String iterable) {
        return "<task id='" + id + "'><executable class='com.garnolor.adt.task.exec.EwfForEachTask' workflowId='child.xml' iterationType='" + type
                + "' breakOnError='" + breakOnError + "'>" + iterable + "</executable></task>";
    }

    private static String files(String directory, String mask, boolean recursive, String order, String tag) {
        return "<iterable class='com.garnolor.adt.task.iterators.FileIterator' directory='" + directory + "' mask='" + mask + "' recursive='"
                + recursive + "' iterableItem='item'>" + (order == null ? "" : "<order class='com.garnolor.adt.task.iterators.order." + order + "'/>")
                + "<parameterMapping><parameters><item name='tag' expression=\"'" + tag + "'\"/></parameters></parameterMapping></iterable>";
    }

    private static String trigger(String id, boolean synchronous, String workflow, String item) {
        return "<task id='" + id + "'><executable class='com.garnolor.adt.task.exec.EwfTriggerWorkflowTask' workflowId='" + workflow
                + "' synchronous='" + synchronous + "'><parameters><item name='tag' expression=\"'" + id + "'\"/><item name='item' expression=\"'"
                + item + "'\"/></parameters></executable></task>";
    }

    private EwfExecutionStatus run(String tasks, String links, File state) throws Exception {
        File wf = WorkflowRuns.write(dir, "parent.xml", "<workflow name='parent' continueOnFailure='true'><tasks>" + tasks + "</tasks><links>" + links + "</links></workflow>");
        return WorkflowRuns.run(rt(""), wf, state);
    }

    private String out() throws Exception {
        File f = new File(dir, "out.txt");
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    private WorkflowPersistModel state(File f) throws Exception {
        return FileStateStorage.fromFile(f, new LoggingConfigImpl().createLogger()).loadModel();
    }

    @Test
    void forEachTriggersChildPerFileOfFolderThenSynchronousTriggerWaits() throws Exception {
        child();
        String in = new File(dir, "in").getCanonicalPath();
        WorkflowRuns.write(dir, "in/b.txt", "b");
        WorkflowRuns.write(dir, "in/a.txt", "a");
        WorkflowRuns.write(dir, "in/sub/c.txt", "c");
        WorkflowRuns.write(dir, "in/skip.csv", "x");
        File state = new File(dir, "parent.wis");

        assertEquals(EwfExecutionStatus.FINISHED_OK, run(forEach("each", "SERIAL", false, files("in", "*.txt", true, "AlphabeticalOrder", "F"))
                + trigger("trig", true, "child.xml", "last"), "<link from='each' to='trig'/>", state));

        assertEquals("F " + in + "/a.txt\nF " + in + "/b.txt\nF " + in + "/sub/c.txt\ntrig last\n", out());
        WorkflowPersistModel model = state(state);
        assertEquals("child.xml_4", model.getTaskVariables()[0].getValue().getValue()); // TRIGGERED_WF_ID: 4th run of child.xml
    }

    @Test
    void fileIteratorStaysInFolderOrdersByLastModifiedAndFailsOnMissingFolder() throws Exception {
        child();
        String in = new File(dir, "in").getCanonicalPath();
        WorkflowRuns.write(dir, "in/a.txt", "a").setLastModified(3_000_000L);
        WorkflowRuns.write(dir, "in/b.txt", "b").setLastModified(1_000_000L);
        WorkflowRuns.write(dir, "in/sub/c.txt", "c");
        File state = new File(dir, "parent.wis");

        assertEquals(EwfExecutionStatus.FINISHED_OK, run(forEach("each", "SERIAL", false, files("in", "*", false, "LastModifiedOrder", "M"))
                + forEach("missing", "SERIAL", false, files("nowhere", "*", false, null, "N")), "<link from='each' to='missing'/>", state));

        assertEquals("M " + in + "/b.txt\nM " + in + "/a.txt\n", out());
        WorkflowPersistModel model = state(state);
        assertEquals(EwfTaskStatus.FINISHED_OK, model.findTaskModel("each").getState());
        assertEquals(EwfTaskStatus.FINISHED_FAILURE, model.findTaskModel("missing").getState());
    }

    @Test
    void setIteratorSplitsAtLiteralSeparatorAndItsItemWinsOverMappedVariable() throws Exception {
        child();
        String set = "<iterable class='com.garnolor.adt.task.iterators.SetIterator' set='x.y.z..' separator='.' iterableItem='item'>"
                + "<parameterMapping><parameters><item name='tag' expression=\"'S'\"/><item name='item' expression=\"'mapped'\"/></parameters></parameterMapping></iterable>";

        assertEquals(EwfExecutionStatus.FINISHED_OK, run(forEach("each", "SERIAL", false, set), "", null));

        assertEquals("S x\nS y\nS z\n", out());
    }

    @Test
    void sqlRowIteratorRunsChildPerRowWithMappedColumnsAndQueryParameter() throws Exception {
        child();
        String url = "jdbc:h2:mem:foreach" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement()) {
            s.execute("create table jobs(name varchar(20), kind varchar(20))");
            s.execute("insert into jobs values ('j1', 'Q'), ('j2', 'Q'), ('j3', 'R')");
            String sql = "<iterable class='com.garnolor.adt.task.iterators.SqlRowIterator' connectionName='db'>"
                    + "<query>select name, kind from jobs where kind = ${kind} order by name</query>"
                    + "<mapping><resultSet><item name='item' index='1'/><item name='tag' index='2'/></resultSet></mapping></iterable>";
            File wf = WorkflowRuns.write(dir, "parent.xml", "<workflow name='parent'><variables><input><item name='kind'/></input></variables><tasks>" + forEach("each", "SERIAL", false, sql) + "</tasks></workflow>");

            assertEquals(EwfExecutionStatus.FINISHED_OK, WorkflowRuns.run(rt("<dataSources><item name='db' driverClass='org.h2.Driver' url='" + url
                    + "' user='sa' password=''/></dataSources>"), wf, null, "kind", "Q"));

            assertEquals("Q j1\nQ j2\n", out());
            s.execute("shutdown");
        }
    }

    @Test
    void failedChildFailsForEachAndBreakOnErrorStopsTheLoop() throws Exception {
        child();
        String set = "<iterable class='com.garnolor.adt.task.iterators.SetIterator' set='a,bad,c' separator=',' iterableItem='item'>"
                + "<parameterMapping><parameters><item name='tag' expression=\"'%s'\"/></parameters></parameterMapping></iterable>";
        File state = new File(dir, "parent.wis");

        // PARALLEL falls back to one child at a time: the console invocation service does not support parallel runs
        assertEquals(EwfExecutionStatus.FINISHED_OK, run(forEach("all", "PARALLEL", false, String.format(set, "P"))
                + forEach("brk", "SERIAL", true, String.format(set, "B")), "<link from='all' to='brk' type='ERROR'/>", state));

        assertEquals("P a\nP bad\nP c\nB a\nB bad\n", out());
        WorkflowPersistModel model = state(state);
        assertEquals(EwfTaskStatus.FINISHED_FAILURE, model.findTaskModel("all").getState());
        assertEquals(EwfTaskStatus.FINISHED_FAILURE, model.findTaskModel("brk").getState());
    }

    @Test
    void asynchronousTriggerIgnoresChildOutcomeSynchronousReportsItAndUnknownWorkflowFails() throws Exception {
        child();
        File state = new File(dir, "parent.wis");

        assertEquals(EwfExecutionStatus.FINISHED_OK, run(trigger("async", false, "child.xml", "bad") + trigger("sync", true, "child.xml", "bad")
                + trigger("unknown", true, "none.xml", "x"), "", state));

        WorkflowPersistModel model = state(state);
        assertEquals(EwfTaskStatus.FINISHED_OK, model.findTaskModel("async").getState());
        assertEquals(EwfTaskStatus.FINISHED_FAILURE, model.findTaskModel("sync").getState());
        assertEquals(EwfTaskStatus.FINISHED_FAILURE, model.findTaskModel("unknown").getState());
        assertEquals(2, out().split("\n").length);
    }

    @Test
    void resumedRunTriggersChildWorkflow() throws Exception {
        child();
        File flag = new File(dir, "flag");
        File first = new File(dir, "parent.wis");
        File wf = WorkflowRuns.write(dir, "parent.xml", "<workflow name='parent'><tasks><task id='gate'><executable class='com.garnolor.adt.task.exec.EwfShellScriptTask' command='test -f "
                + flag + "'/></task>" + trigger("trig", true, "child.xml", "ok") + "</tasks><links><link from='gate' to='trig'/></links></workflow>");
        assertEquals(EwfExecutionStatus.FINISHED_FAILURE, WorkflowRuns.run(rt(""), wf, first));

        flag.createNewFile();
        assertEquals(EwfExecutionStatus.FINISHED_OK, WorkflowRuns.resume(rt(""), wf, first, null, false));
        assertEquals("trig ok\n", out());
    }
}
