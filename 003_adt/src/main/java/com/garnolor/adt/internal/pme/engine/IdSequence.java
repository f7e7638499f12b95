/*
 * Provides one process-wide counter of ids; next increments atomically, so the first value is 1
 * and concurrent callers receive distinct values.
 */
package com.garnolor.adt.internal.pme.engine;

import java.util.concurrent.atomic.AtomicLong;

public class IdSequence {
    
    private final AtomicLong id = new AtomicLong();
    
    private IdSequence() {
    }
    
    public static IdSequence getInstance() {
        return instance;
    }
    
    public long next() {
        return id.incrementAndGet();
    }
    
    private static final IdSequence instance = new IdSequence();
    
}
