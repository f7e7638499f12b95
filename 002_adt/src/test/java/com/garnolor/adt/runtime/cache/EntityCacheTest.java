package com.garnolor.adt.runtime.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EntityCacheTest {

    /** Entries are "id=stamp" in a map; the cached object is "id@stamp"; "broken" cannot be loaded. */
    private final Map<String, Long> source = new LinkedHashMap<>();
    /**
     * Every createEntry call in order, to count loads and reloads.
     */
    private final List<String> loads = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    private final EntityCache<String, String> cache = new EntityCache<>("test", new IEntityCacheOperationsProvider<String, String>() {
        @Override
        public void visit(IEntryVisitor<String> visitor) {
            // Visits a copy of the keys, so the cache handling an entry never runs inside the
            // map's own iteration.
            new ArrayList<>(source.keySet()).forEach(visitor::visit);
        }

        @Override
        public Long getLastModificationTime(String entry) {
            return source.get(entry);
        }

        @Override
        public String getEntryId(String entry) {
            return entry;
        }

        @Override
        public String createEntry(String entry) throws IOException {
            // Loading fails only for "broken", to test a reload that fails.
            if (entry.equals("broken")) {
                throw new IOException("cannot load");
            }
            loads.add(entry);
            return entry + "@" + source.get(entry);
        }
    }, new StdOutLogger("cache"));

    private final EntityCache.IEntrySyncEventsHandler<String> handler = new EntityCache.IEntrySyncEventsHandler<String>() {
        @Override
        public void onEntryUpdated(String oldEntry) {
            events.add("updated " + oldEntry);
        }

        @Override
        public void onEntryDropped(String oldEntry) {
            events.add("dropped " + oldEntry);
        }
    };

    @Test
    void syncLoadsNewReloadsNewerOrForcedAndDropsGoneEntries() {
        source.put("a", 1L);
        source.put("b", 1L);
        source.put("c", null);
        // First sync: every listed entry is loaded once, and nothing is replaced, so no events.
        cache.sync(handler);
        assertEquals(List.of("a", "b", "c"), loads);

        source.put("a", 2L);      // newer stamp: reloaded
        source.remove("b");       // gone: dropped
        cache.sync(handler);
        assertEquals(List.of("a", "b", "c", "a", "c"), loads);    // c has no stamp: reloaded every time
        assertEquals("a@2", cache.getStorage("a"));
        assertNull(cache.getStorage("b"));

        // Marks a as changed although its stamp is still 2, so the next sync reloads it.
        cache.forceStorageChanged("a");
        cache.sync(handler);
        assertEquals(List.of("a", "b", "c", "a", "c", "a", "c"), loads);
        // Events carry the replaced object: c with no stamp is updated on every sync, and a forced
        // a counts like a newer one.
        assertEquals(List.of("updated a@1", "updated c@null", "dropped b@1", "updated a@2", "updated c@null"), events);
    }

    @Test
    void entryThatFailsToReloadIsDroppedAndPutEntryIsKeptOnlyWhileListed() {
        source.put("broken", 1L);
        // Put entries carry no stamp. extra is listed, so it is reloaded as extra@1. broken fails
        // to reload, so it is dropped with its old object.
        cache.put("broken", "old");
        cache.put("extra", "x");
        source.put("extra", 1L);
        cache.sync(handler);

        assertNull(cache.getStorage("broken"));
        assertEquals("extra@1", cache.getStorage("extra"));
        assertEquals(List.of("updated x", "dropped old"), events);
    }
}
