// Stand-in for the host platform's registry of expression parameter handlers, keyed by prefix.
package com.garnolor.dqc.expressions.model.util;

import java.util.Set;

public interface IParameterHandlerProvider {

    Set<String> getParameterHandlers();

    IParameterHandler getParameterHandler(String prefix);
}
