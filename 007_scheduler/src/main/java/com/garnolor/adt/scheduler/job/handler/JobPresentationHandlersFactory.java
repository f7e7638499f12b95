/*
 * Maps each job configuration class to the presentation handler that renders it; the map is filled
 * once in the static initializer and only read afterwards.
 */
package com.garnolor.adt.scheduler.job.handler;

import com.garnolor.adt.scheduler.config.IJobExecConfig;
import com.garnolor.adt.scheduler.job.RunShellScriptJob;
import com.garnolor.adt.scheduler.job.RunWinCmdJob;
import com.garnolor.adt.scheduler.job.WorkflowJob;

import java.util.HashMap;
import java.util.Map;

public class JobPresentationHandlersFactory {
	private static final Map<Class<?>, IJobPresentationHandler> handlers = new HashMap<>();

	static {
		handlers.put(WorkflowJob.class, new WorkflowJobPresentationHandler());
		handlers.put(RunWinCmdJob.class, new ScriptJobPresentationHandler.RunWinCmdPresentationHandler());
		handlers.put(RunShellScriptJob.class, new ScriptJobPresentationHandler.RunShellScriptPresentationHandler());
	}

	public static IJobPresentationHandler getJobPresentationHandler(IJobExecConfig config) {
		// Lookup uses the exact runtime class of config, so a subclass of a registered job class
		// or any unregistered type yields null, and a null config throws NullPointerException.
		return handlers.get(config.getClass());
	}
}
