// Stand-in for the host platform's health status service: the root of the server's sensor tree.
package com.garnolor.dqc.server.health.spi;

public interface IHealthStatusProviderService {

    ISensorGroupProvider getRootSensorGroupProvider();
}
