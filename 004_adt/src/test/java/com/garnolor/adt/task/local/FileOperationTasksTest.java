package com.garnolor.adt.task.local;

import static com.garnolor.adt.task.local.LocalRuns.op;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.adt.tools.FileOperationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test builds one workflow of file operations over the tree written in setUp, then checks the
 * files and task states it leaves.
 */
class FileOperationTasksTest {

    @TempDir
    File dir;

    LocalRuns r;

    @BeforeEach
    void setUp() throws Exception {
        // src/z.txt holds two bytes so that size checks can tell it from the one-byte files. The
        // tests depend on these exact names and contents.
        r = new LocalRuns(dir);
        r.write("src/a.txt", "a");
        r.write("src/z.txt", "zz");
        r.write("src/b.csv", "b");
        r.write("src/sub/c.txt", "c");
    }

    /** Links the ids in a chain, so the tasks run in this order. */
    private static String chain(String... ids) {
        // With fewer than two ids no link is made, so the tasks are not ordered. For example,
        // chain("a", "b", "c") links a to b and b to c.
        String links = "";
        for (int i = 1; i < ids.length; i++) {
            links += "<link from='" + ids[i - 1] + "' to='" + ids[i] + "'/>";
        }
        return links;
    }

    private List<String> zipEntries(String name) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(r.file(name))) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        // Sorting makes the comparison independent of the order in which the entries were stored
        // in the archive.
        names.sort(null);
        return names;
    }

    @Test
    void mkdirCopyAndMoveFollowMasks() throws Exception {
        // The order matters. "rename" needs out/copy.csv from "one", and "into" moves src/sub
        // away, so it must come after "tree" has copied src/sub/c.txt.
        r.run(op("mk", "EwfMkdirOperation", "targetFile='out/a/b' recursiveFlag='true'", "")
                + op("many", "EwfCopyFileOperation", "sourceFile='src/*.txt' targetFile='out/a/b'", "")
                + op("one", "EwfCopyFileOperation", "sourceFile='src/b.csv' targetFile='out/copy.csv'", "")
                + op("tree", "EwfCopyFileOperation", "sourceFile='src/*/?.txt' targetFile='out' keepDirTreeFlag='true'", "")
                + op("rename", "EwfMoveFileOperation", "sourceFile='out/copy.csv' targetFile='out/moved.csv'", "")
                + op("into", "EwfMoveFileOperation", "sourceFile='src/sub' targetFile='out/a'", ""),
                chain("mk", "many", "one", "tree", "rename", "into"));

        for (String id : new String[] {"mk", "many", "one", "tree", "rename", "into"}) {
            assertEquals(EwfTaskStatus.FINISHED_OK, r.taskState(id), id);
        }
        assertArrayEquals(new String[] {"a.txt", "z.txt"}, sorted(r.file("out/a/b").list()));
        // keepDirTreeFlag keeps the path below the mask's base folder src. That is why
        // src/sub/c.txt lands at out/sub/c.txt.
        assertEquals("c", r.read("out/sub/c.txt"));
        assertEquals("b", r.read("out/moved.csv"));
        assertFalse(r.file("out/copy.csv").exists());
        assertEquals("c", r.read("out/a/sub/c.txt"));
        assertFalse(r.file("src/sub").exists());
    }

    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    @Test
    void fileInfoExistNotExistAndDelete() throws Exception {
        r.write("logs/x.log", "1");
        r.write("logs/y.log", "2");
        r.write("logs/keep.txt", "3");
        r.write("tree/deep/f.txt", "4");
        // Two seconds of slack lets a coarse file timestamp, set just now, still count as later.
        long before = System.currentTimeMillis() - 2000;
        // Only one link is made: delTree runs only after delFlat has failed. This means the tree
        // still exists when delFlat refuses it.
        r.run(op("info", "EwfFileInfoOperation", "sourceFile='src/z.txt'", "")
                + op("exists", "EwfExistFileOperation", "sourceFile='src/a.txt'", "")
                + op("existsNot", "EwfExistFileOperation", "sourceFile='src/none.txt'", "")
                + op("absent", "EwfNotExistFileOperation", "sourceFile='src/none.txt'", "")
                + op("absentNot", "EwfNotExistFileOperation", "sourceFile='src/a.txt'", "")
                + op("delMask", "EwfDeleteFileOperation", "targetFile='logs/*.log'", "")
                + op("delFlat", "EwfDeleteFileOperation", "targetFile='tree'", "")
                + op("delTree", "EwfDeleteFileOperation", "targetFile='tree' recursiveFlag='true'", ""),
                "<link from='delFlat' to='delTree' type='ERROR'/>");

        // Canonical paths compare equal even if the task reports the name in another but
        // equivalent form.
        assertEquals(new File(dir, "src/z.txt").getCanonicalPath(), new File((String) r.var("info", "name")).getCanonicalPath());
        assertEquals("z.txt", r.var("info", "localName"));
        // z.txt holds "zz", which is 2 bytes.
        assertEquals(BigInteger.valueOf(2), r.var("info", "size"));
        assertTrue(((Date) r.var("info", "timestamp")).getTime() > before);
        assertEquals(EwfTaskStatus.FINISHED_OK, r.taskState("exists"));
        assertEquals(EwfTaskStatus.FINISHED_FAILURE, r.taskState("existsNot"));
        assertEquals(EwfTaskStatus.FINISHED_OK, r.taskState("absent"));
        assertEquals(EwfTaskStatus.FINISHED_FAILURE, r.taskState("absentNot"));
        assertArrayEquals(new String[] {"keep.txt"}, r.file("logs").list());
        assertEquals(EwfTaskStatus.FINISHED_FAILURE, r.taskState("delFlat"));
        assertTrue(r.task("delFlat").getException().contains("Recursive Flag is not set"));
        assertFalse(r.file("tree").exists());
    }

    @Test
    void zipWithExcludesAndUnzip() throws Exception {
        // The exclude mask drops src/b.csv from the recursive zip only. "flat" has no excludes and
        // no recursiveFlag, so it keeps b.csv but leaves out sub/c.txt.
        r.run(op("zip", "EwfZipFileOperation", "sourceFile='src' targetFile='src.zip' recursiveFlag='true'", "<excludeParameters><item>src/*.csv</item></excludeParameters>")
                + op("flat", "EwfZipFileOperation", "sourceFile='src' targetFile='flat.zip'", "")
                + op("unzip", "EwfUnzipFileOperation", "sourceFile='src.zip' targetFile='unz'", "")
                + op("again", "EwfUnzipFileOperation", "sourceFile='src.zip' targetFile='unz'", "")
                + op("overwrite", "EwfUnzipFileOperation", "sourceFile='src.zip' targetFile='unz' overwriteFlag='true'", ""),
                chain("zip", "unzip", "again") + "<link from='again' to='overwrite' type='ERROR'/>");

        // Entry names start with the source folder name, which is why unzipping into unz yields
        // unz/src/...
        assertEquals(List.of("src/a.txt", "src/sub/c.txt", "src/z.txt"), zipEntries("src.zip"));
        assertEquals(List.of("src/a.txt", "src/b.csv", "src/z.txt"), zipEntries("flat.zip"));
        assertEquals("c", r.read("unz/src/sub/c.txt"));
        // "again" runs over the files the first unzip made and fails without overwriteFlag.
        // "overwrite" runs only after that failure.
        assertEquals(EwfTaskStatus.FINISHED_FAILURE, r.taskState("again"));
        assertTrue(r.task("again").getException().contains("already exists"));
        assertEquals(EwfTaskStatus.FINISHED_OK, r.taskState("overwrite"));
    }

    @Test
    void refusedOperations() throws Exception {
        // An entry named ../evil.txt would land beside unz instead of inside it, and the unzip
        // must refuse it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(r.file("evil.zip")))) {
            zip.putNextEntry(new ZipEntry("../evil.txt"));
            zip.write("x".getBytes(StandardCharsets.UTF_8));
        }
        // The tasks are not linked, and each one must fail. The last checks show that the refused
        // copy left src/z.txt unchanged, the unzip wrote no evil.txt and the mkdir created no
        // folder "no".
        r.run(op("self", "EwfCopyFileOperation", "sourceFile='src/a.txt' targetFile='src' overwriteFlag='true'", "")
                + op("same", "EwfMoveFileOperation", "sourceFile='src/a.txt' targetFile='src/a.txt' overwriteFlag='true'", "")
                + op("child", "EwfCopyFileOperation", "sourceFile='src' targetFile='src/sub'", "")
                + op("noMatch", "EwfCopyFileOperation", "sourceFile='src/*.xml' targetFile='out'", "")
                + op("exists", "EwfCopyFileOperation", "sourceFile='src/a.txt' targetFile='src/z.txt'", "")
                + op("mkdir", "EwfMkdirOperation", "targetFile='no/parent'", "")
                + op("zipSelf", "EwfZipFileOperation", "sourceFile='src' targetFile='src/self.zip'", "")
                + op("slip", "EwfUnzipFileOperation", "sourceFile='evil.zip' targetFile='unz'", ""), "");

        String[][] expected = {
            {"self", "onto itself"}, {"same", "onto itself"}, {"child", "Cannot copy parent"}, {"noMatch", "No file or folder found for mask src/*.xml"},
            {"exists", "already exists"}, {"mkdir", "does not exist. Use recursive=true"}, {"zipSelf", "Cannot zip into"}, {"slip", "points outside"}};
        for (String[] e : expected) {
            assertEquals(EwfTaskStatus.FINISHED_FAILURE, r.taskState(e[0]), e[0]);
            assertTrue(r.task(e[0]).getException().contains(e[1]), r.task(e[0]).getException());
        }
        assertEquals("zz", r.read("src/z.txt"));
        assertFalse(r.file("evil.txt").exists());
        assertFalse(r.file("no").exists());
    }

    @Test
    void masksSplitIntoBaseFolderAndOneRegexPerLevel() {
        // Backslashes become slashes, and the result stops before the first level that holds a
        // wildcard. A mask with no wildcard comes back whole, and a bare mask gives ".".
        assertEquals("dir/sub/", FileOperationUtils.getPathWithoutRegex("dir\\sub\\ab*.txt"));
        assertEquals("dir/", FileOperationUtils.getPathWithoutRegex("dir/s?b/*.txt"));
        assertEquals(".", FileOperationUtils.getPathWithoutRegex("*.txt"));
        assertEquals("dir/f.txt", FileOperationUtils.getPathWithoutRegex("dir/f.txt"));
        assertEquals("\\\\host/share/x", FileOperationUtils.convertPathSeparators("\\\\host\\share\\x"));

        // There is one regex per level below the base folder: "s?b" and "*.t.t". ? matches exactly
        // one character, so suub fails, and the dots are literal, so x.txt fails. A path with no
        // wildcard gives no levels.
        String[] levels = FileOperationUtils.prepareRecursiveRegexAsLevels("dir/s?b/*.t.t");
        assertEquals(2, levels.length);
        assertTrue("sub".matches(levels[0]));
        assertFalse("suub".matches(levels[0]));
        assertTrue("x.t.t".matches(levels[1]));
        assertFalse("x.txt".matches(levels[1]));
        assertEquals(0, FileOperationUtils.prepareRecursiveRegexAsLevels("dir/f.txt").length);
    }
}
