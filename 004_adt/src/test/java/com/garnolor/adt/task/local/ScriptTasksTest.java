package com.garnolor.adt.task.local;

import static com.garnolor.adt.task.local.LocalRuns.sh;
import static com.garnolor.adt.task.local.LocalRuns.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.adt.core.EwfTaskStatus;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptTasksTest {

    @TempDir
    File dir;

    LocalRuns r;

    @BeforeEach
    void setUp() {
        r = new LocalRuns(dir);
    }

    @Test
    void shellScriptRunsInShWithLogsWorkingFolderAndResultCode() throws Exception {
        r.file("work").mkdirs();
        // $%who% is filled from the input variable who, while ${X} is left for the shell. exit 3
        // is in expectedReturnCodes, so the task ends OK.
        r.run(sh("a", "X=shell; echo hi \"${X}\" $%who%; echo oops 1>&2; pwd > here.txt; exit 3", "expectedReturnCodes='0,3' workingDir='work'"),
                "", "who", "you");

        assertEquals(EwfTaskStatus.FINISHED_OK, r.taskState("a"));
        assertEquals(3, r.var("a", "SCRIPT_RESULT_CODE"));
        // pwd runs in workingDir, so here.txt is written in work and names that folder.
        assertEquals(r.file("work").getCanonicalPath(), new File(r.read("work/here.txt").trim()).getCanonicalPath());
        assertTrue(r.resourceText("a", "stdout.log").contains("hi shell you"), r.resourceText("a", "stdout.log"));
        assertTrue(r.resourceText("a", "stderr.log").contains("oops"), r.resourceText("a", "stderr.log"));
    }

    @Test
    void unexpectedResultCodeFailsAndKeepsTheCode() throws Exception {
        r.run(sh("a", "exit 2", "")
                + sh("b", "echo $%ewfGetTaskVariable('a', 'SCRIPT_RESULT_CODE')% > code.txt", ""),
                "<link from='a' to='b' type='ERROR'/>");

        assertEquals(EwfTaskStatus.FINISHED_FAILURE, r.taskState("a"));
        assertTrue(r.task("a").getException().contains("unexpected result code: 2"));
        // The failed task still sets SCRIPT_RESULT_CODE, which b reads after reaching it through
        // the ERROR link.
        assertEquals("2", r.read("code.txt").trim());
    }

    @Test
    void blankExpectedCodesMeanZeroAndOthersMustBeWholeNumbers() throws Exception {
        r.run(sh("zero", "exit 0", "expectedReturnCodes=''") + sh("one", "exit 1", "expectedReturnCodes=''"), "");
        assertEquals(EwfTaskStatus.FINISHED_OK, r.taskState("zero"));
        assertEquals(EwfTaskStatus.FINISHED_FAILURE, r.taskState("one"));
        // Spaces and a trailing comma are accepted; only a code that is not a number, such as x,
        // is refused by validation.
        r.run(sh("spaced", "exit 3", "expectedReturnCodes=' 0, 3,'"), "");
        assertEquals(EwfTaskStatus.FINISHED_OK, r.taskState("spaced"));

        String printed = r.refused(sh("a", "true", "expectedReturnCodes='0,x'"));
        assertTrue(printed.contains("(executable.expectedReturnCodes): Expected return codes 0,x must be a comma-separated list of whole numbers."), printed);
    }

    @Test
    void withoutWaitingTheTaskIsOkAtOnceAndHasNoResultCode() throws Exception {
        // Without waiting, exit 5 is never seen: the task is OK and sets no result code.
        r.run(sh("a", "exit 5", "waitFor='false'"), "");
        assertEquals(EwfTaskStatus.FINISHED_OK, r.taskState("a"));
        assertNull(r.var("a", "SCRIPT_RESULT_CODE"));
    }

    @Test
    void interpreterThatCannotStartFailsAndIsLoggedToStderr() throws Exception {
        // No file of that name exists in the temp folder, so the process cannot start.
        r.run(sh("a", "print('hi')", "interpreter='" + dir + "/no-such-interpreter'"), "");
        assertEquals(EwfTaskStatus.FINISHED_FAILURE, r.taskState("a"));
        String err = r.resourceText("a", "stderr.log");
        assertTrue(err.contains("Cannot start process") && err.contains("no-such-interpreter"), err);
    }

    /** The Windows command task writes a .bat script and starts "cmd /c script"; there is no cmd here. */
    @Test
    void windowsCommandWritesBatScriptAndStartsCmd() throws Exception {
        r.run(task("w", "EwfWinCmdTask", "", "<command>dir ${folder}</command>"), "", "folder", "C:\\data");

        // Lines end with CRLF, EXIT %ERRORLEVEL% is appended, and ${folder} is replaced before the
        // script is written.
        assertEquals("dir C:\\data\r\nEXIT %ERRORLEVEL%", r.resourceText("w", "temp_script.bat"));
        assertEquals(EwfTaskStatus.FINISHED_FAILURE, r.taskState("w"));
        assertTrue(r.task("w").getException().contains("Cannot run program \"cmd\""), r.task("w").getException());
        // Only the .bat file is written; no file named temp_script without an extension is left.
        assertFalse(r.resource("w", "temp_script").exists());
    }
}
