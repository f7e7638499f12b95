// Stand-in for the host platform's naming container: services published for remote (RPC) lookup by interface.
package com.garnolor.dqc.server.naming;

import java.util.HashMap;
import java.util.Map;

public class NamingContainer {
    private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

    public synchronized <T> void registerService(Class<T> serviceInterface, T service) {
        services.put(serviceInterface, service);
    }

    /** @return the service published under the interface, or null */
    public synchronized Object lookup(Class<?> serviceInterface) {
        return services.get(serviceInterface);
    }
}
