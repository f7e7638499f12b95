// Stand-in for the host platform's handler of system-property parameters (prefix "sys").
package com.garnolor.dqc.expressions.model;

import com.garnolor.dqc.expressions.model.util.IParameterHandler;

public class SystemParamHandler implements IParameterHandler {

    @Override
    public String getPrefix() {
        return "sys";
    }
}
