package com.garnolor.adt.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.core.EwfLinkEvaluation;
import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.adt.internal.core.runtime.EwfConfigException;
import com.garnolor.adt.model.persistence.WorkflowPersistModel;
import com.garnolor.adt.model.storage.FileStateStorage;
import com.garnolor.adt.testutil.WorkflowRuns;
import com.garnolor.dqc.commons.logging.config.LoggingConfigImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkflowRunTest {

    @TempDir
    File dir;

    private File rt() throws Exception {
        return WorkflowRuns.write(dir, "rt.xml", "<runtimeConfiguration resourcesFolder='" + dir + "'><pathVariables><item name='data' value='" + dir + "'/></pathVariables><resources><item id='r' name='Slots' units='1'/></resources></runtimeConfiguration>");
    }

    private String sh(String id, String command, String extra) {
        return "<task id='" + id + "'" + extra + "><executable class='com.garnolor.adt.task.exec.EwfShellScriptTask'><command>"
                + command.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</command></executable></task>";
    }

    private String read(String name) throws Exception {
        File f = new File(dir, name);
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    private WorkflowPersistModel state(File stateFile) throws Exception {
        return FileStateStorage.fromFile(stateFile, new LoggingConfigImpl().createLogger()).loadModel();
    }

    @Test
    void runFollowsConditionsErrorLinksVariablesAndFinalState() throws Exception {
        String out = dir + "/out.txt";
        File wf = WorkflowRuns.write(dir, "wf.xml", "<workflow name='w' continueOnFailure='true' finalState=\"ewfGetTaskState('err') = 'FINISHED_OK'\">"
                + "<variables><input><item name='who'/></input><derived><item name='greeting' expression=\"'hello ' + who\"/></derived></variables><tasks>"
                + sh("a", "echo $#{greeting} >> " + out, "")
                + sh("b", "exit 3", "")
                + sh("c", "echo c >> " + out, "")
                + sh("err", "echo $#{ewfGetTaskState('b')} $#{ewfGetTaskState('' + 'b')} $%ewfGetTaskVariable('a', 'SCRIPT_RESULT_CODE')% >> " + out, "")
                + "</tasks><links><link from='a' to='b'/><link from='a' to='c' condition=\"who = 'nobody'\"/><link from='b' to='err' type='ERROR'/></links></workflow>");
        File stateFile = new File(dir, "state.wis");

        assertEquals(EwfExecutionStatus.FINISHED_OK, WorkflowRuns.run(rt(), wf, stateFile, "WHO", "world"));

        assertEquals("hello world\nFINISHED_FAILURE FINISHED_FAILURE 0\n", read("out.txt"));
        WorkflowPersistModel model = state(stateFile);
        assertEquals(EwfTaskStatus.FINISHED_FAILURE, model.findTaskModel("b").getState());
        assertEquals(EwfTaskStatus.SKIPPED, model.findTaskModel("c").getState());
        assertEquals(EwfLinkEvaluation.REJECTED, model.findLinkEvaluation("a", "c").getState());
        File[] instances = dir.listFiles((d, name) -> name.startsWith("wfinst_"));
        assertEquals(1, instances.length);
        assertTrue(new File(instances[0], "task_a/stdout.log").exists());
    }

    @Test
    void falseFinalStateFailsRunAndFailureStopsWithoutContinue() throws Exception {
        File wf = WorkflowRuns.write(dir, "wf.xml", "<workflow name='w' finalState='1 = 2'><tasks>" + sh("a", "true", "") + "</tasks></workflow>");
        assertEquals(EwfExecutionStatus.FINISHED_FAILURE, WorkflowRuns.run(rt(), wf, null));

        File wf2 = WorkflowRuns.write(dir, "wf2.xml", "<workflow name='w'><tasks>" + sh("a", "exit 1", "") + sh("err", "echo err >> " + dir + "/out.txt", "")
                + "</tasks><links><link from='a' to='err' type='ERROR'/></links></workflow>");
        assertEquals(EwfExecutionStatus.FINISHED_FAILURE, WorkflowRuns.run(rt(), wf2, null));
        assertEquals("", read("out.txt"));
    }

    @Test
    void resourcesAcceptModesAndBypass() throws Exception {
        String out = dir + "/out.txt";
        File wf = WorkflowRuns.write(dir, "wf.xml", "<workflow name='w'><tasks>"
                + sh("start", "true", "")
                + sh("p1", "echo p1 >> " + out + "; sleep 0.3; echo p1 end >> " + out, "").replace("</task>", "<resources><item id='r' units='1'/></resources></task>")
                + sh("p2", "echo p2 >> " + out + "; sleep 0.3; echo p2 end >> " + out, "").replace("</task>", "<resources><item id='r' units='1'/></resources></task>")
                + sh("bypassed", "echo bypassed >> " + out, " mode='BYPASS'")
                + sh("any", "echo any >> " + out, " acceptMode='AT_LEAST_ONE'")
                + sh("all", "echo all >> " + out, "")
                + sh("afterBypass", "echo afterBypass >> " + out, "")
                + "</tasks><links><link from='start' to='p1'/><link from='start' to='p2'/><link from='start' to='bypassed'/>"
                + "<link from='p1' to='any'/><link from='p2' to='any' condition='false'/><link from='p1' to='all'/><link from='p2' to='all' condition='false'/>"
                + "<link from='bypassed' to='afterBypass'/></links>"
                + "<groups><group name='g'><taskIds><item>p1</item><item>p2</item></taskIds></group></groups></workflow>");

        assertEquals(EwfExecutionStatus.FINISHED_OK, WorkflowRuns.run(rt(), wf, null));

        String text = read("out.txt");
        String serial = text.replaceAll("(?m)^[^p].*\n", "");
        assertTrue(serial.equals("p1\np1 end\np2\np2 end\n") || serial.equals("p2\np2 end\np1\np1 end\n"), text);
        assertTrue(text.contains("any") && text.contains("afterBypass"), text);
        assertFalse(text.contains("all") || text.contains("bypassed\n"), text);
    }

    @Test
    void resumeRerunsFailedTasksAndForcedResumeGoesPastFailedCompensation() throws Exception {
        String out = dir + "/out.txt";
        File flag = new File(dir, "flag");
        File wf = WorkflowRuns.write(dir, "wf.xml", "<workflow name='w'><tasks>"
                + sh("a", "echo a >> " + out, "")
                + sh("b", "echo b >> " + out + "; test -f " + flag, "").replace("</task>",
                        "<compensationTransaction><item id='undo'><executable class='com.garnolor.adt.task.exec.EwfShellScriptTask'><command>echo undo >> "
                        + out + "; test -f " + flag + "</command></executable></item></compensationTransaction></task>")
                + sh("c", "echo c >> " + out, "")
                + "</tasks><links><link from='a' to='b'/><link from='b' to='c'/></links></workflow>");
        File first = new File(dir, "first.wis");
        assertEquals(EwfExecutionStatus.FINISHED_FAILURE, WorkflowRuns.run(rt(), wf, first));

        // the compensation of the failed task fails: a normal resume stops there, a forced one goes on
        // (the stop after a failed compensation ends asynchronously: the status may still read STOPPING)
        assertNotEquals(EwfExecutionStatus.FINISHED_OK, WorkflowRuns.resume(rt(), wf, first, new File(dir, "second.wis"), false));
        assertEquals("a\nb\nundo\n", read("out.txt"));
        assertEquals(EwfExecutionStatus.FINISHED_FAILURE, WorkflowRuns.resume(rt(), wf, first, null, true));
        assertEquals("a\nb\nundo\nundo\nb\n", read("out.txt"));

        assertTrue(flag.createNewFile());
        assertEquals(EwfExecutionStatus.FINISHED_OK, WorkflowRuns.resume(rt(), wf, first, null, false));
        assertEquals("a\nb\nundo\nundo\nb\nundo\nb\nc\n", read("out.txt"));
    }

    @Test
    void validationRejectsBrokenModels() throws Exception {
        File wf = WorkflowRuns.write(dir, "wf.xml", "<workflow name='w'><tasks>"
                + sh("", "true", "") + sh("a", "true", "") + sh("A", "true", "") + sh("b", "true", "") + sh("c", "true", "")
                + "<task id='d'><executable class='com.garnolor.adt.task.exec.EwfShellScriptTask'/></task>"
                + "</tasks><links><link from='a' to='zz'/><link from='b' to='c' condition='1 +'/><link from='c' to='b'/></links></workflow>");
        String printed = printedBy(() -> assertThrows(EwfConfigException.class, () -> WorkflowRuns.run(rt(), wf, null)));
        for (String expected : new String[] {"has no id", "Task id A is used more than once", "ends at unknown task zz",
                "Cannot compile expression 1 +", "form a cycle", "Property executable.command is required"}) {
            assertTrue(printed.contains(expected), expected + " missing in:\n" + printed);
        }

        File wf2 = WorkflowRuns.write(dir, "wf2.xml", "<workflow name='w'><variables><input><item name='who'/></input></variables><tasks>"
                + sh("a", "true", "") + "</tasks></workflow>");
        printed = printedBy(() -> assertThrows(EwfConfigException.class, () -> WorkflowRuns.run(rt(), wf2, null)));
        assertTrue(printed.contains("These variables have no value: who"), printed);
    }

    private static String printedBy(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }
}
