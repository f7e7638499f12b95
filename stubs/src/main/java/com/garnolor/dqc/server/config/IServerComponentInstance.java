// Stand-in for the host platform's running server component: made by the component's init, then started and stopped by the server.
package com.garnolor.dqc.server.config;

public interface IServerComponentInstance {

    void start() throws Exception;

    void stop() throws Exception;

    String[] getProvidedCapabilities();

    String[] getRequiredCapabilities();

    String[] getOptionalCapabilities();
}
