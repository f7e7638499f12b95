package com.garnolor.adt.pme.handlers.transform;

import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.adt.pme.core.PmeException;
import com.garnolor.dqc.commons.annotations.AvailableImplementations;

import org.w3c.dom.Element;

/** 
 * Transform XML into another XML.
 */
@AvailableImplementations({XsltTransform.class})
public interface IPmeXmlTransform 
{
	/**
	 * Initialize with configuration context.
	 * @param ctx Configuration context.
	 * @throws PmeConfigException If cannot create instance.
	 */
	public void init(IPmeConfigContext ctx)
		throws PmeConfigException;

	
	/**
	 * Transform the xml element to another xml element.
	 * @param input	Element
	 * @param ctx Execution of rule.
	 * @return Transformed element.
	 * @throws PmeException If the rule failed.
	 */
	public Element transform(Element input, IPmeExecutionContext ctx)
		throws PmeException;
	
}
