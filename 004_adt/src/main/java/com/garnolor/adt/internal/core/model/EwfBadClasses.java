package com.garnolor.adt.internal.core.model;

import com.garnolor.adt.config.EwfLink;
import com.garnolor.adt.config.EwfTask;
import com.garnolor.adt.core.EwfLinkType;
import com.garnolor.adt.core.IEwfLink;
import com.garnolor.adt.core.IEwfTask;

import java.util.Map;

/**
 * Provides value of <code>badClasses</code> property for property descriptors.
 */
public class EwfBadClasses {

	private EwfBadClasses() {
	}
	
	/**
	 * Value of <code>badClasses</code> property for task properties.
	 */
	public static final Class<?>[] TASK_PROPS = new Class[] {
		IEwfTask[].class, 
		IEwfLink[].class,
		Map.class,		
	};
	
	/**
	 * Value of <code>badClasses</code> property for workflow model properties.
	 */
	public static final Class<?>[] MODEL_PROPS = new Class[] {
		EwfLink[].class,
		EwfTask[].class,
	};
	
	/**
	 * Value of <code>badClasses</code> property for connection properties.
	 */
	public static final Class<?>[] CONNECTION_PROPS = new Class[] {
		IEwfTask.class,	
		EwfLinkType.class,
	};

	
	/**
	 * Returns array defined in this class, according to <code>type</code>.
     *
	 * @param type  Type of element (0 task, 1 model, 2 connection).
	 * @return	array of bad classes for given element
	 */
	public static Class<?>[] getBadClassesForProperty(int type) {
		// The numeric codes are fixed: 0 task, 1 model, 2 connection. Any other value is a
		// programming error, not bad configuration, hence IllegalStateException.
		switch (type) {
    		case 0: return TASK_PROPS;
    		case 1: return MODEL_PROPS;
    		case 2: return CONNECTION_PROPS;
    		default:
    			throw new IllegalStateException("Unknown type: "+ type);
		}
	}

}
