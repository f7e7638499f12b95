package com.garnolor.adt.core;

public interface IEwfStoppableContext {

    /**
     * Indicates whether the execution is being stopped.
     */
    boolean isStopping();
    
}
