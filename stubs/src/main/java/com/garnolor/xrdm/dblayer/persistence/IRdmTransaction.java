// Stand-in for the host platform's relational layer (a small working one over JDBC, for the workflow server's DB state storage): transaction.
package com.garnolor.xrdm.dblayer.persistence;

public interface IRdmTransaction extends IRdmStatements {

    <T> T run(IRdmTransactionRunner<T> runner);

    /** Work done in a transaction. */
    interface IRdmTransactionRunner<T> {
        T run(IRdmTransaction transaction);
    }
}
