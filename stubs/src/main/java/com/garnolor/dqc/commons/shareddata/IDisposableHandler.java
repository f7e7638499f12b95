// Stand-in for the host platform's disposable handler: called when its owner (e.g. a configuration) is disposed.
package com.garnolor.dqc.commons.shareddata;

public interface IDisposableHandler {

    void dispose() throws Exception;
}
