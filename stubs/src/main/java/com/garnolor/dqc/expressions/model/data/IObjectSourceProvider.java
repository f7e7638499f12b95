// Stand-in for the host platform's object source provider: tells the expression compiler which records (variables) exist.
package com.garnolor.dqc.expressions.model.data;

public interface IObjectSourceProvider {

    IObjectSource getDefaultSource();

    /** Returns the source of that name (null name: the default source), or null. */
    IObjectSource getSource(String name);

    /** Index of the source's record in the record array handed to evaluation. */
    int getSourceOrder(String name);

    IObjectSource[] getSources();
}
