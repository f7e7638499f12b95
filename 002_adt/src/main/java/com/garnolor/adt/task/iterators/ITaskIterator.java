package com.garnolor.adt.task.iterators;

import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.dqc.commons.annotations.AvailableImplementations;
import com.garnolor.dqc.model.validation.IValidatedConfigElement;

/**
 * Interface which adds ability to iterate over set of values.
 * 
 * Implementations can have various sources of values, e.g. files, a fixed set or a db query.
 * Implementations are validatable so the valid structure can be checked.
 */
@AvailableImplementations({FileIterator.class, SetIterator.class, SqlRowIterator.class})
public interface ITaskIterator extends IValidatedConfigElement {

    /**
     * Create iterator instance which will iterate over the set.
     * 
     * @param context task execution context
     * 
     * @return instance of iterator, never null
     */
    ITaskIteratorInstance createInstance(IEwfTaskExecutionContext context);
}
