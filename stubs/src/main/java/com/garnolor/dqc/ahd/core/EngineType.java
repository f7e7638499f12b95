// Stand-in for the host platform's Hadoop execution engine types.
package com.garnolor.dqc.ahd.core;

public enum EngineType {
    MAP_REDUCE,
    SPARK
}
