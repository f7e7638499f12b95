// Stand-in for the host platform's data object: one record that expressions read their variables from.
package com.garnolor.dqc.expressions.model.data;

public interface IObject {

    IObject createCopy();

    IObjectFormat getRecordFormat();
}
