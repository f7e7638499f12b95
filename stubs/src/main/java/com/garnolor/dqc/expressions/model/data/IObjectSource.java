// Stand-in for the host platform's object source: a named input of records with their format.
package com.garnolor.dqc.expressions.model.data;

public interface IObjectSource {

    String getSourceIdentificationName();

    IObjectFormat getRecordFormat();

    boolean isInput();
}
