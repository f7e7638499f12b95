package com.garnolor.adt.task.local;

import static com.garnolor.adt.task.local.LocalRuns.sh;
import static com.garnolor.adt.task.local.LocalRuns.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.adt.core.EwfTaskStatus;

import java.io.File;
import java.math.BigInteger;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileReadingTasksTest {

    @TempDir
    File dir;

    LocalRuns r;

    @BeforeEach
    void setUp() {
        r = new LocalRuns(dir);
    }

    /**
     * Reads properties into typed task variables with the ReadPropertyFile strategy; mappings is
     * the inner XML of the variables element.
     */
    private static String readVars(String id, String file, String attrs, String mappings) {
        return task(id, "EwfReadFileVariablesTask", "sourceFile='" + file + "' encoding='UTF-8' " + attrs,
                "<fileVariableStrategy class='com.garnolor.adt.variables.read.ReadPropertyFile'><variables>" + mappings + "</variables></fileVariableStrategy>");
    }

    private static String countLines(String id, String file, String attrs) {
        return task(id, "EwfCountLinesInFileTask", "sourceFile='" + file + "' encoding='UTF-8' " + attrs, "");
    }

    @Test
    void readFileVariablesSetsTypedTaskVariables() throws Exception {
        // Going over maxLines is only logged here. The task still finishes OK, and later keys such
        // as day are still read.
        r.write("in.properties", "# comment\nname = Joe Smith\ncount=42\nflag=TRUE\nday=2024-02-03\nbad=abc\nextra=1\n");
        r.run(readVars("rv", "in.properties", "maxLines='3'", "<item name='name' type='STRING'/><item name='count' type='INTEGER'/>"
                + "<item name='flag' type='BOOLEAN'/><item name='day' type='DAY'/><item name='bad' type='LONG'/><item name='missing' type='STRING'/>"), "");

        assertEquals(EwfTaskStatus.FINISHED_OK, r.taskState("rv"));
        assertEquals("Joe Smith", r.var("rv", "name"));
        assertEquals(42, r.var("rv", "count"));
        assertEquals(true, r.var("rv", "flag"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-03"), r.var("rv", "day"));
        // A value that fails to parse, like abc as LONG, sets no variable and is logged. So does a
        // mapped key missing from the file. Keys that are not mapped, such as extra, get no
        // variable.
        assertNull(r.var("rv", "bad"));
        assertNull(r.var("rv", "extra"));
        String log = r.resourceText("rv", "task.log");
        assertTrue(log.contains("Maximum of lines was exceeded") && log.contains("key bad cannot be parsed") && log.contains("key missing doesn't exist"), log);
    }

    @Test
    void duplicateKeysAndMissingFileFailWithErrorCodes() throws Exception {
        // Key a appears twice, which fails the task even though only b is mapped.
        r.write("dup.properties", "a=1\nb=2\na=3\n");
        // "codes" runs after either failure through the ERROR links. It writes both ERROR_CODE
        // values: -1 for duplicates and -2 for a missing file.
        r.run(readVars("dup", "dup.properties", "", "<item name='b' type='STRING'/>")
                + readVars("miss", "none.properties", "", "")
                + sh("codes", "echo $%ewfGetTaskVariable('dup', 'ERROR_CODE')% $%ewfGetTaskVariable('miss', 'ERROR_CODE')% > codes.txt", ""),
                "<link from='dup' to='codes' type='ERROR'/><link from='miss' to='codes' type='ERROR'/>");

        assertEquals(EwfTaskStatus.FINISHED_FAILURE, r.taskState("dup"));
        assertTrue(r.task("dup").getException().contains("Properties file has duplicates."));
        assertTrue(r.task("miss").getException().contains("The source file none.properties does not exist."));
        assertEquals("-1 -2", r.read("codes.txt").trim());
    }

    @Test
    void readFileVariablesValidation() throws Exception {
        // Validation refuses the whole workflow, so all four problems are reported together and no
        // task runs.
        String printed = r.refused(readVars("rv", "*.properties", "maxLines='0'",
                "<item name='a' type='STRING'/><item name='a' type='INTEGER'/><item name=' ' type='STRING'/>"));

        assertTrue(printed.contains("(executable.sourceFile): The source file must not contain wildcards."), printed);
        // The variables index in the path counts from zero, while "entry 2" counts from one.
        assertTrue(printed.contains("(executable.fileVariableStrategy.variables[1].name): Variable a (entry 2) is mapped more than once."), printed);
        assertTrue(printed.contains("(executable.fileVariableStrategy.variables[2].name): A variable mapping has no name."), printed);
        assertTrue(printed.contains("(executable.maxLines): Value 0 is lower than the minimum 1"), printed);
    }

    @Test
    void countLinesSubtractsHeaderFooterAndIgnoredRecords() throws Exception {
        // The quoted record spans two lines but counts once, giving 7 in total. "# note" is
        // ignored, so 7 - 1 header - 1 footer - 1 ignored = 4 data lines, and the empty line is
        // one of them.
        r.write("data.csv", "head\n\nr1\n\"multi\nline\"\n# note\nr3\nfoot\n");
        r.run(countLines("cl", "data.csv", "stringQualifier='\"' ignoredRowRegEx='#.*' numberOfLinesInHeader='1' numberOfLinesInFooter='1'"), "");

        assertEquals(BigInteger.valueOf(7), r.var("cl", "TOTAL_LINE_COUNT"));
        assertEquals(BigInteger.valueOf(1), r.var("cl", "IGNORED_LINE_COUNT"));
        assertEquals(BigInteger.valueOf(4), r.var("cl", "DATA_LINE_COUNT"));
    }

    @Test
    void countLinesWithEscapedSeparatorAndLongLines() throws Exception {
        r.write("crlf.txt", "a\r\nbb\r\ncccccccc\r\nd\r\n");
        // The separator is given as the escaped text \r\n. The third line has 8 characters, over
        // the limit of 5: "strict" fails on it and sets no count, while "lenient" counts it. A
        // header of 9 lines in a 4-line file leaves the data count at zero.
        r.run(countLines("strict", "crlf.txt", "lineSeparator='\\r\\n' lineMaxReadLength='5'")
                + countLines("lenient", "crlf.txt", "lineSeparator='\\r\\n' lineMaxReadLength='5' failOnLongLine='false' numberOfLinesInHeader='9'")
                + countLines("missing", "none.txt", ""), "");

        assertEquals(EwfTaskStatus.FINISHED_FAILURE, r.taskState("strict"));
        assertTrue(r.task("strict").getException().contains("Long line: 3"));
        assertNull(r.var("strict", "TOTAL_LINE_COUNT"));
        assertEquals(BigInteger.valueOf(4), r.var("lenient", "TOTAL_LINE_COUNT"));
        assertEquals(BigInteger.ZERO, r.var("lenient", "DATA_LINE_COUNT"));
        assertTrue(r.task("missing").getException().contains("The source file none.txt does not exist."));
    }
}
