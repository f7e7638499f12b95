/*
 * Lists named sources and finds one by id. splitWfPath treats a null result as not found.
 */
package com.garnolor.adt.core;

import java.util.Collection;

public interface IEwfNamedSourceProvider {

    Collection<IEwfNamedSource> listSources();

    IEwfNamedSource getNamedSource(String sourceId) ;

}
