// Stand-in for the host platform's service registry: services by their interface.
package com.garnolor.dqc.commons.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceRegistry {

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

    /** Registers (or replaces) the service for the interface. */
    public <T> void registerService(Class<T> serviceInterface, T service) {
        services.put(serviceInterface, service);
    }

    /** The service registered for the interface, or null. */
    public <T> T findService(Class<T> serviceInterface) {
        return serviceInterface.cast(services.get(serviceInterface));
    }
}
