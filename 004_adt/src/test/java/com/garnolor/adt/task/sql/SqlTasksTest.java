package com.garnolor.adt.task.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.internal.sql.EwfSqlCommandParameter;
import com.garnolor.adt.testutil.WorkflowRuns;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** The SQL tasks in workflow runs on an in-process H2 data source named 'db' in the runtime configuration. */
class SqlTasksTest {

    @TempDir
    Path dir;

    private String url;
    private Document state;

    @BeforeEach
    void database() {
        // Naming the database after the temporary folder gives each test its own;
        // DB_CLOSE_DELAY=-1 keeps it alive between the separate connections of the workflow and of
        // these helpers.
        url = "jdbc:h2:mem:" + dir.getFileName() + ";DB_CLOSE_DELAY=-1";
    }

    @AfterEach
    void shutdown() throws Exception {
        // SHUTDOWN drops the in-memory database, so nothing is left for later tests.
        sql("SHUTDOWN");
    }

    @Test
    void sqlTaskRunsCommandWithBoundAndInlinedParameters() throws Exception {
        // $#{tbl} is inlined as text because a table name cannot be bound; ${who} is bound, so the
        // quote in O'Hara needs no escaping. ${ds} as a connection name resolves to db, and ${1 +
        // 1} gives id 2.
        EwfExecutionStatus status = run(
                task("create", "EwfSqlTask", "${ds}", "create table $#{tbl}(id int, name varchar(20))", "")
                + task("ins", "EwfSqlTask", "db", "insert into $#{tbl} values (${1 + 1}, ${who})", "")
                + "</tasks><links><link from='create' to='ins'/>",
                "ds", "db", "tbl", "people", "who", "O'Hara");
        assertEquals(EwfExecutionStatus.FINISHED_OK, status);
        assertEquals("O'Hara", query("select name from people where id = 2"));
    }

    @Test
    void readSqlResultMapsFirstRowByIndexAndOutParameter() throws Exception {
        sql("create table t(i int, s varchar(9), n numeric(10,2), r real, b boolean, d date, z varchar(9))");
        sql("insert into t values (1, 'a', 3.75, 2.5, true, DATE '2020-02-03', null), (2, 'b', 1, 1, false, null, 'x')");
        // Columns are mapped by 1-based index, in any order; only the first row (i = 1) is read,
        // and its Z column is null.
        EwfExecutionStatus status = run(
                task("read", "EwfReadSqlResultTask", "db", "select * from t order by i",
                        "<mapping><resultSet>" + map("S", 2) + map("I", 1) + map("N", 3) + map("R", 4) + map("B", 5) + map("D", 6) + map("Z", 7)
                        + "</resultSet></mapping>")
                + task("out", "EwfReadSqlResultTask", "db", "{$+{O} = call ${2} * 3}",
                        "<mapping><outputParameters><item name='O' type='long'/></outputParameters></mapping>"));
        assertEquals(EwfExecutionStatus.FINISHED_OK, status);
        // NUMERIC keeps its scale (3.75), and the date comes back as MM/dd/yyyy HH:mm:ss.
        assertEquals("1 a 3.75 2.5 true 02/03/2020 00:00:00", var("read", "I") + " " + var("read", "S") + " " + var("read", "N") + " "
                + var("read", "R") + " " + var("read", "B") + " " + var("read", "D"));
        // A null column leaves the variable with no value attribute at all.
        assertEquals("true", xpath("boolean(//taskVariables/item[@task='read' and @name='Z' and not(@value)])"));
        assertEquals("6", var("out", "O"));
    }

    @Test
    void readSqlResultFailuresSetErrorCode() throws Exception {
        sql("create table t(i int)");
        sql("insert into t values (1)");
        sql("create table codes(task varchar(9), code int)");
        String links = "";
        // Each failing task has an ERROR link to its recorder; continueOnFailure lets the whole
        // run still end FINISHED_OK.
        for (String t : new String[] {"index", "empty", "bad"}) {
            links += "<link from='" + t + "' to='rec_" + t + "' type='ERROR'/>";
        }
        EwfExecutionStatus status = run(
                task("index", "EwfReadSqlResultTask", "db", "select i from t", "<mapping><resultSet>" + map("X", 2) + "</resultSet></mapping>")
                + task("empty", "EwfReadSqlResultTask", "db", "select i from t where i = 0", "<mapping><resultSet>" + map("X", 1) + "</resultSet></mapping>")
                + task("bad", "EwfReadSqlResultTask", "db", "select i from nosuch", "<mapping><resultSet>" + map("X", 1) + "</resultSet></mapping>")
                + record("index") + record("empty") + record("bad") + "</tasks><links>" + links);
        assertEquals(EwfExecutionStatus.FINISHED_OK, status);
        // Sorting by task name descending gives index, empty, bad: -3 for the index out of bounds,
        // -2 for no rows, -4 for the bad statement.
        assertEquals("-3 -2 -4", query("select listagg(code, ' ') within group (order by task desc) from codes"));
        assertTrue(error("index").contains("result set index (2) out of bounds (1)"), error("index"));
    }

    /** A task that stores the ERROR_CODE variable of the given task in table codes. */
    private static String record(String id) {
        // Reads the failed task's ERROR_CODE and stores it as a row in codes.
        return task("rec_" + id, "EwfSqlTask", "db", "insert into codes values ('" + id + "', ${ewfGetTaskVariable('" + id + "', 'ERROR_CODE')})", "");
    }

    @Test
    void waitForSqlRowWaitsForInsertedRowOrTimesOut() throws Exception {
        sql("create table t(i int)");
        // wait, never and sleep start together; ins runs only after the 300 ms sleep, so wait must
        // keep polling every 50 ms until then. never looks for a row that is never inserted and
        // times out after 300 ms.
        EwfExecutionStatus status = run(
                task("wait", "EwfWaitForSqlRowTask", "db", "select i from t where i = ${1}", "<pollingInterval>50</pollingInterval><timeout>5000</timeout>")
                + task("never", "EwfWaitForSqlRowTask", "db", "select i from t where i = 2", "<pollingInterval>50</pollingInterval><timeout>300</timeout>")
                + "<task id='sleep'><executable class='com.garnolor.adt.task.exec.EwfSleepTask'><sleepTime>300</sleepTime></executable></task>"
                + task("ins", "EwfSqlTask", "db", "insert into t values (1)", "")
                + "</tasks><links><link from='sleep' to='ins'/>");
        assertEquals(EwfExecutionStatus.FINISHED_OK, status);
        assertEquals("FINISHED_OK", xpath("//tasks/item[@id='wait']/@state"));
        // wait must stop at or after the moment ins stops.
        assertTrue(!stopped("wait").isBefore(stopped("ins")), "waited for the insert");
        assertTrue(error("never").contains("step has timed out"), error("never"));
    }

    @Test
    void waitForSqlValueCopiesColumnsWhenConditionHolds() throws Exception {
        sql("create table job(id int, status varchar(9))");
        sql("insert into job values (1, 'running')");
        // The condition uses the mapped variable names; the columns are copied only once it holds.
        String mapping = "<condition>STATUS = 'done'</condition><mapping><resultSet>" + map("STATUS", 2) + map("ID", 1) + "</resultSet></mapping>";
        EwfExecutionStatus status = run(
                task("wait", "EwfWaitForSqlValueTask", "db", "select id, status from job", "<pollingInterval>50</pollingInterval><timeout>5000</timeout>" + mapping)
                + task("empty", "EwfWaitForSqlValueTask", "db", "select id, status from job where id = 0", "<pollingInterval>50</pollingInterval><timeout>5000</timeout>" + mapping)
                + "<task id='sleep'><executable class='com.garnolor.adt.task.exec.EwfSleepTask'><sleepTime>300</sleepTime></executable></task>"
                + task("upd", "EwfSqlTask", "db", "update job set status = 'done'", "")
                + "</tasks><links><link from='sleep' to='upd'/>");
        assertEquals(EwfExecutionStatus.FINISHED_OK, status);
        assertEquals("done 1", var("wait", "STATUS") + " " + var("wait", "ID"));
        // An empty result fails at once instead of polling until the timeout.
        assertTrue(stopped("empty").isBefore(stopped("upd")), "an empty result fails at once");
        assertTrue(error("empty").contains("result set contains no data"), error("empty"));
    }

    @Test
    void unknownDataSourceNameFailsEachTask() throws Exception {
        String wait = "<pollingInterval>50</pollingInterval><timeout>1000</timeout>";
        EwfExecutionStatus status = run(
                task("sql", "EwfSqlTask", "nosuch", "select 1", "")
                + task("read", "EwfReadSqlResultTask", "nosuch", "select 1", "<mapping><resultSet>" + map("X", 1) + "</resultSet></mapping>")
                + task("row", "EwfWaitForSqlRowTask", "nosuch", "select 1", wait)
                + task("value", "EwfWaitForSqlValueTask", "nosuch", "select 1", wait + "<condition>X = 1</condition><mapping><resultSet>" + map("X", 1) + "</resultSet></mapping>"));
        assertEquals(EwfExecutionStatus.FINISHED_OK, status);
        // EwfSqlTask reports an unknown name with its own message; the other three share another.
        assertTrue(error("sql").contains("Cannot find database connection named 'nosuch'"), error("sql"));
        for (String t : new String[] {"read", "row", "value"}) {
            assertTrue(error(t).contains("unknown data source 'nosuch'"), t + ": " + error(t));
        }
    }

    @Test
    void outParameterIsConvertedToItsDataTypeClass() throws Exception {
        // Calls the parameter class directly on a plain connection, without a workflow.
        try (Connection c = DriverManager.getConnection(url, "sa", "")) {
            // A LONG output comes back as BigInteger and a DATETIME as java.util.Date.
            Object[][] cases = {{DataTypeEnum.LONG, "{? = call 5}", BigInteger.class}, {DataTypeEnum.DATETIME, "{? = call TIMESTAMP '2020-02-03 04:05:06'}", java.util.Date.class}};
            for (Object[] k : cases) {
                EwfSqlCommandParameter p = EwfSqlCommandParameter.createOutputParameter(1, "O", RuntimeDataType.valueOf((DataTypeEnum) k[0]));
                try (CallableStatement cs = c.prepareCall((String) k[1])) {
                    p.registerToStatement(cs);
                    cs.execute();
                    assertEquals(k[2], p.readFromStatement(cs).getClass(), k[0].toString());
                }
            }
        }
    }

    private static String task(String id, String type, String connection, String query, String more) {
        return "<task id='" + id + "'><executable class='com.garnolor.adt.task.exec." + type + "'><connectionName>" + connection
                + "</connectionName><query>" + query + "</query>" + more + "</executable></task>";
    }

    private static String map(String name, int index) {
        return "<item name='" + name + "' index='" + index + "'/>";
    }

    /** Runs the tasks (and links, if the text closes the tasks element) in a workflow that goes on after failures. */
    private EwfExecutionStatus run(String tasks, String... vars) throws Exception {
        File d = dir.toFile();
        File rt = WorkflowRuns.write(d, "rt.xml", "<runtimeConfiguration resourcesFolder='" + d + "'><dataSources>"
                + "<dataSource name='db' driverClass='org.h2.Driver' url='" + url + "' user='sa' password=''/></dataSources></runtimeConfiguration>");
        String input = "";
        // vars holds name and value pairs; only the names are declared here as inputs, and the
        // values go to the run.
        for (int i = 0; i < vars.length; i += 2) {
            input += "<item name='" + vars[i] + "'/>";
        }
        File wf = WorkflowRuns.write(d, "wf.xml", "<workflow name='sql' continueOnFailure='true'><variables><input>" + input + "</input></variables><tasks>"
                + tasks + (tasks.contains("</tasks>") ? "</links>" : "</tasks>") + "</workflow>");
        File stateFile = new File(d, "state.xml");
        EwfExecutionStatus status = WorkflowRuns.run(rt, wf, stateFile, vars);
        // The saved state is parsed once after the run for the xpath helpers.
        state = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stateFile);
        return status;
    }

    private String xpath(String expression) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(expression, state);
    }

    private String var(String task, String name) throws Exception {
        return xpath("//taskVariables/item[@task='" + task + "' and @name='" + name + "']/@value");
    }

    private String error(String task) throws Exception {
        // Matches only a task in FINISHED_FAILURE, so any other task gives an empty string.
        return xpath("//tasks/item[@id='" + task + "' and @state='FINISHED_FAILURE']/exception");
    }

    private Instant stopped(String task) throws Exception {
        // Expects the stopped attribute in ISO-8601 instant form.
        return Instant.parse(xpath("//tasks/item[@id='" + task + "']/@stopped"));
    }

    private void sql(String command) throws Exception {
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement()) {
            s.execute(command);
        }
    }

    private String query(String select) throws Exception {
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(select)) {
            // Returns the first column of the first row, or null when there are no rows.
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
