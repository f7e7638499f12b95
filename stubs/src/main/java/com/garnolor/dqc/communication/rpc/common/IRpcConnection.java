// Stand-in for the host platform's RPC connection: looks up the services a server publishes.
package com.garnolor.dqc.communication.rpc.common;

public interface IRpcConnection {

    /** @return the service published under the interface, or null when the server has none */
    Object lookup(Class<?> serviceInterface);
}
