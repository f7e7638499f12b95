/*
 * Measures wall-clock time elapsed since construction, in milliseconds or in whole seconds
 * truncated by integer division.
 */
package com.garnolor.adt.tools;

public class TimeCounter {

    private long start;

    public TimeCounter() {
        super();
        start = System.currentTimeMillis();        
    }

    public long calculateDifference() {
        return System.currentTimeMillis() - start;
    }
    
    public long calculateSecondDifference() {
        return calculateDifference() / 1000;
    }

}
