package com.garnolor.adt.pme.handlers.steps;

/**
 * How to output data to given target element.
 */
public enum XmlTransformMode
{
	/**
	 * Append to tail of target.
	 */
	APPEND_CHILD,
	/**
	 * Remove subelements of target and add source content.
	 */
	REPLACE,
	/** 
	 * Merge elements iff have same names. 
	 */
	MERGE
}
