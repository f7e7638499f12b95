package com.garnolor.adt.task.local;

import static com.garnolor.adt.task.local.LocalRuns.sh;
import static com.garnolor.adt.task.local.LocalRuns.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.adt.core.EwfTaskStatus;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WaitingTasksTest {

    @TempDir
    File dir;

    LocalRuns r;

    @BeforeEach
    void setUp() {
        r = new LocalRuns(dir);
    }

    private static String waitFor(String id, String fileName, String mode, int timeout) {
        // A polling interval of 20 keeps the waits in these tests short.
        return task(id, "EwfWaitForFileTask", "fileName='" + fileName + "' waitFor='" + mode + "' pollingInterval='20' timeout='" + timeout + "'", "");
    }

    @Test
    void sleepThenSynchronizerAfterBothBranches() throws Exception {
        // sleepTime is an expression: 100 * 3 gives 300 ms, as the log line checked below shows.
        r.run(task("s", "EwfSleepTask", "sleepTime='100 * 3'", "") + sh("q", "true", "")
                + task("y", "EwfSynchronizerTask", "", ""),
                "<link from='s' to='y'/><link from='q' to='y'/>");

        assertEquals(EwfTaskStatus.FINISHED_OK, r.taskState("s"));
        assertEquals(EwfTaskStatus.FINISHED_OK, r.taskState("y"));
        // s and q start independently, and y starts only after both, so it never starts before s
        // has stopped.
        assertTrue(r.task("s").getStopped().getTime() - r.task("s").getStarted().getTime() >= 300);
        assertTrue(!r.task("y").getStarted().before(r.task("s").getStopped()));
        assertTrue(r.resourceText("s", "task.log").contains("Starting to sleep 300 ms."));
    }

    @Test
    void waitsForFileToAppearByMaskAndToDisappear() throws Exception {
        r.file("in").mkdirs();
        r.write("gone/old.dat", "x");
        // Nothing links "late" to the waits, so it runs alongside them. After 0.3 s it creates the
        // matching file and removes the only .dat file.
        r.run(sh("late", "sleep 0.3; echo x > in/data-1.csv; rm gone/old.dat", "")
                + waitFor("appear", "in/data-?.csv", "APPEAR", 5000)
                + waitFor("disappear", "gone/*.dat", "DISAPPEAR", 5000), "");

        assertEquals(EwfTaskStatus.FINISHED_OK, r.taskState("appear"));
        assertEquals(EwfTaskStatus.FINISHED_OK, r.taskState("disappear"));
        // appear cannot finish before the file exists, which is at least 300 ms after late
        // started.
        assertTrue(r.task("appear").getStopped().getTime() - r.task("late").getStarted().getTime() >= 300);
    }

    @Test
    void waitEndsWithFailureAfterTimeout() throws Exception {
        r.write("here.txt", "x");
        // Neither condition can ever hold, so both tasks end by timeout.
        r.run(waitFor("never", "none/*.txt", "APPEAR", 200) + waitFor("stays", "here.txt", "DISAPPEAR", 200), "");

        assertEquals(EwfTaskStatus.FINISHED_FAILURE, r.taskState("never"));
        assertTrue(r.task("never").getException().contains("step has timed out"), r.task("never").getException());
        assertEquals(EwfTaskStatus.FINISHED_FAILURE, r.taskState("stays"));
    }
}
