package com.garnolor.adt.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EwfProcessorTest {

    @TempDir
    Path dir;

    @Test
    void missingWorkflowFileGivesUsageExit21() throws Exception {
        // With no arguments there is no workflow file, which is a usage error, code 21.
        assertEquals(21, new EwfProcessor().execute(new String[0]));
    }

    @Test
    void forcedResumeWithoutResumeGivesExit21() throws Exception {
        File rt = Files.writeString(dir.resolve("rt.xml"), "<runtimeConfiguration/>").toFile();
        File wf = Files.writeString(dir.resolve("wf.xml"), "<workflow name='w'/>").toFile();
        // forcedResume needs a resume, so this is also code 21.
        assertEquals(21, new EwfProcessor().execute(new String[] {"-runtimeConfig=" + rt, "-forcedResume=true", wf.getPath()}));
    }

    @Test
    void validRunStopsAtLicenceWithExit19() throws Exception {
        File rt = Files.writeString(dir.resolve("rt.xml"), "<runtimeConfiguration/>").toFile();
        File wf = Files.writeString(dir.resolve("wf.xml"), "<workflow name='w'/>").toFile();
        // The arguments are valid, including the -rt short form and a -vars. setting. The run then
        // stops at the licence with code 19.
        assertEquals(19, new EwfProcessor().execute(new String[] {"-rt=" + rt, "-vars.x=1", "-log=true", wf.getPath()}));
    }
}
