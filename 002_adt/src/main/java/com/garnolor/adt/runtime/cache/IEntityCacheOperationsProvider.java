package com.garnolor.adt.runtime.cache;

import java.io.IOException;

/**
 * Implements the logic of the entry synchronization between a concrete DB layer and the cache which are specific for the
 * type {@code T} of entries.
 * 
 * @param <T>
 * 		type of entry in DB layer.
 * @param <C>
 *  	type of entry in cache.
 */
public interface IEntityCacheOperationsProvider<T, C>
{
	/**
	 * Expected to call the visitor once for every entry that currently exists. Ids not visited
	 * during a sync are evicted.
	 */
	void visit(IEntryVisitor<T> visitor);
	
    /**
     * Returning null makes the cache reload this entry on every sync.
     */
    public Long getLastModificationTime(T dawbaseEntry);

    public String getEntryId(T dawbaseEntry);

    /**
     * An IOException is logged by the cache, and the entry is then treated as missing for this
     * sync.
     */
    public C createEntry(T dawbaseEntry) throws IOException;

    /**
     * Invoked for each entity when the
     * {@link EntityCache#sync(com.garnolor.adt.runtime.cache.EntityCache.IEntrySyncEventsHandler)} is performed.
     * 
     * @param <T>
     * 		type of entries in the DB layer.
     */
    public static interface IEntryVisitor<T>
    {
    	void visit(T entry);
    }
    
}
