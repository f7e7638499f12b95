/*
 * Looks up a service by its class, returning it typed as that class.
 */
package com.garnolor.adt.core;

public interface IEwfServicesProvider {
    <T> T getService(Class<T> serviceClass) ;
}
