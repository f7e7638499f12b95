package com.garnolor.adt.task.exec;

/**
 * Enumeration representing engines supported by BDE task.
 *
 */
public enum ExecutionEngine {
  
   /** DQC as JPP run with MR engine. */
  MAP_REDUCE,

  /** DQC as JPP run with Spark engine. */
  SPARK
}
