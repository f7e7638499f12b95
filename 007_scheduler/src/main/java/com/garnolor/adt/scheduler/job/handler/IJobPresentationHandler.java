package com.garnolor.adt.scheduler.job.handler;

import com.garnolor.adt.scheduler.config.IJobExecConfig;
import com.garnolor.adt.scheduler.job.RunResultInfo;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.elements.Container;

/**
 * Handler to provide presentation aspects for job. For each job type there must be a handler, so that various job
 * execution layers could get more information about it. Presentation handler can describe various aspects as link to resource
 * the job is targeted to, ...
 */
public interface IJobPresentationHandler {
	/**
	 * Fills the given container with stuff presenting the target of this job. Usually it is a link to it.
	 * @param c container to fill
	 * @param config configuration of job
	 * @param req request
	 */
	void createTargetLinkContent(Container c, IJobExecConfig config, IWebRequest req);

	/**
	 * Fills the given container with stuff presenting the target instance invoked by the given job run.
	 * @param c container to fill
	 * @param config configuration of job
	 * @param runInfo information about the job run
	 * @param req request
	 */
	void createTargetInstanceLinkContent(Container c, IJobExecConfig config, RunResultInfo runInfo, IWebRequest req);
	
	/**
	 * Detailed description about target of this job like parameters etc... fill given container.
	 * @param c container to fill
	 * @param config configuration of job
	 * @param req request
	 */
	void createTargetDetailContent(Container c, IJobExecConfig config, IWebRequest req);
}
