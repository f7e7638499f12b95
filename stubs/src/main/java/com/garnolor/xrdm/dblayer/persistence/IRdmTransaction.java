// Stand-in for the host platform's relational layer (compile-only, no behaviour: reached only by the refused workflow server component): transaction.
package com.garnolor.xrdm.dblayer.persistence;

public interface IRdmTransaction extends IRdmStatements {

    <T> T run(IRdmTransactionRunner<T> runner);

    /** Work done in a transaction. */
    interface IRdmTransactionRunner<T> {
        T run(IRdmTransaction transaction);
    }
}
