package com.garnolor.adt.task.base;

import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.dqc.commons.annotations.AvailableImplementations;
import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.model.validation.IValidatedConfigElement;

/**
 * Configuration elements which can be converted to IUrlResource instance with execution context param. 
 */
@AvailableImplementations(value = {URLExpression.class, URLResourceBean.class})
public interface IUrlResourceConfig extends IValidatedConfigElement {

	// Builds the resource using the execution context, so expressions in the configuration are
	// evaluated at run time.
	IUrlResource urlResourceConf(IEwfTaskExecutionContext ctx);
}
