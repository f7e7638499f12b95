// Stand-in for the host platform's handler of environment-variable parameters (prefix "env").
package com.garnolor.dqc.expressions.model;

import com.garnolor.dqc.expressions.model.util.IParameterHandler;

public class EnvParamHandler implements IParameterHandler {

    @Override
    public String getPrefix() {
        return "env";
    }
}
