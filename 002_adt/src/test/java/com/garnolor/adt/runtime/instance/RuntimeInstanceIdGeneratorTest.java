package com.garnolor.adt.runtime.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuntimeInstanceIdGeneratorTest {

    @TempDir
    File dir;

    @Test
    void idsIncreaseFromOneAndGoOnAfterRestart() {
        File counter = new File(dir, ".gen_val");
        RuntimeInstanceIdGenerator first = new RuntimeInstanceIdGenerator(counter);
        assertEquals("1", first.getNextId());
        assertEquals("2", first.getNextId());

        // A new generator reads the counter file, so it goes on after the 2 the first one wrote.
        assertEquals("3", new RuntimeInstanceIdGenerator(counter).getNextId());
    }

    @Test
    void concurrentCallsGetDistinctIds() throws Exception {
        RuntimeInstanceIdGenerator gen = new RuntimeInstanceIdGenerator(new File(dir, ".gen_val"));
        Set<String> ids = ConcurrentHashMap.newKeySet();
        List<Thread> threads = new ArrayList<>();
        // 4 threads times 25 calls is 100 ids. Since calls are synchronized, all are distinct and
        // the file ends at 100.
        for (int t = 0; t < 4; t++) {
            threads.add(new Thread(() -> {
                for (int i = 0; i < 25; i++) {
                    ids.add(gen.getNextId());
                }
            }));
        }
        threads.forEach(Thread::start);
        for (Thread t : threads) {
            t.join();
        }
        assertEquals(100, ids.size());
        assertEquals("100", new String(Files.readAllBytes(new File(dir, ".gen_val").toPath())));
    }

    @Test
    void unreadableCounterGivesNoIdAndKeepsFailing() throws Exception {
        File counter = new File(dir, ".gen_val");
        Files.write(counter.toPath(), "garbage".getBytes());
        RuntimeInstanceIdGenerator gen = new RuntimeInstanceIdGenerator(counter);
        assertThrows(NumberFormatException.class, gen::getNextId);
        // The second call fails too: a failed read leaves nothing cached, so the file is read
        // again.
        assertThrows(NumberFormatException.class, gen::getNextId);
    }
}
