// Stand-in for the host platform's graph cycle error: thrown when a directed graph has a cycle.
package com.garnolor.dqc.commons.util.graph;

public class GraphCycleException extends Exception {
    private static final long serialVersionUID = 1L;

    public GraphCycleException(String message) {
        super(message);
    }
}
