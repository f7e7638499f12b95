package com.garnolor.adt.task.iterators;

import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.util.List;

/**
 * Instance of iterator.
 */
public interface ITaskIteratorInstance {
    

    /**
     * Perform the iteration and evaluate the iterator. 
     * 
     * @param context task execution context used for the iteration
     * @param logger logger to catch any messages during iteration.    
     * @throws Exception
     */
    void initAndIterate(IEwfTaskExecutionContext context, ILogger logger) throws Exception;

    /**
     * @return next value of iteration, {@code null} if there is no more value to iterate over.
     */
    IIterationValue nextValue();

    /**
     * @return list of values obtained from the iterator.
     */
    List<IIterationValue> iterationValues();

    /**
     * @return size of items to iterate over
     */
    int iterationSize();

    /**
     * Stops the execution of iterator, forces to stop iterating over items.
     */
    void stop();
}
