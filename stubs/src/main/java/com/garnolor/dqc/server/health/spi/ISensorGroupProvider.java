// Stand-in for the host platform's sensor group: a named node of the health sensor tree.
package com.garnolor.dqc.server.health.spi;

public interface ISensorGroupProvider {

    ISensorGroupProvider createSubGroup(String id, String name);

    ISensorProvider createSensor(String id, String name);
}
