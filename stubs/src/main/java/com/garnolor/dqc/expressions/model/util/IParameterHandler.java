// Stand-in for the host platform's expression parameter handler (a source of named parameters under a prefix).
package com.garnolor.dqc.expressions.model.util;

public interface IParameterHandler {

    String getPrefix();
}
