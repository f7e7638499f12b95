/*
 * Holds parameter handlers in a map keyed by each handler's prefix, filled in the constructor with
 * a system handler and an environment handler. Callers can list the prefixes through a read-only
 * view or fetch a handler by prefix. An unknown prefix returns null.
 */
package com.garnolor.adt.expression;

import com.garnolor.dqc.expressions.model.EnvParamHandler;
import com.garnolor.dqc.expressions.model.SystemParamHandler;
import com.garnolor.dqc.expressions.model.util.IParameterHandler;
import com.garnolor.dqc.expressions.model.util.IParameterHandlerProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EwfParameterHandlerProvider implements IParameterHandlerProvider {
	private Map<String, IParameterHandler> paramHandlers = new HashMap<String, IParameterHandler>();
	
	public EwfParameterHandlerProvider() {
		registerParameterHandler(new SystemParamHandler());
		registerParameterHandler(new EnvParamHandler());
	}

	private void registerParameterHandler(IParameterHandler handler) {
		// A second handler with the same prefix replaces the first, so the handler registered
		// later wins.
		paramHandlers.put(handler.getPrefix(), handler);
	}

	@Override
	public Set<String> getParameterHandlers() {
		return Collections.unmodifiableSet(paramHandlers.keySet());
	}

	@Override
	public IParameterHandler getParameterHandler(String prefix) {
		return paramHandlers.get(prefix);
	}

}
