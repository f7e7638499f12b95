// Stand-in for the host platform's abortable context: tells whether the owning run is stopping and can stop it.
package com.garnolor.dqc.model.environment;

public interface IAbortableContext {

    boolean isExiting();

    void abortExecution();
}
