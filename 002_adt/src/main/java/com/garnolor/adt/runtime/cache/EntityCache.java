package com.garnolor.adt.runtime.cache;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A thread-safe cache of arbitrary entry objects, keyed with a String. Entries are synchronized with the DB level
 * on each {@link #sync sync()} call. The logic of the synchronization of a particular entity type is implemented by
 * {@linkplain IEntityCacheOperationsProvider} which must be passed to the constructor.
 *
 * @param <T>
 * 	type of entries which are loaded from the underlying persistent layer
 * @param <C>
 *     type of entries stored in the internal cache
 */
public class EntityCache<T, C>
{
    /**
     * Both maps are guarded by this object's monitor; every public method that touches them is
     * synchronized.
     */
    private final Map<String, C> storageCache;
    /**
     * An entry missing from lmStamps is reloaded on the next sync even if it is still cached,
     * which is how forceStorageChanged works.
     */
    private final Map<String, Long> lmStamps; // last modification time stamps
    private final IEntityCacheOperationsProvider<T, C> provider;
    private final ILogger logger;
    private final String cacheId;
    /**
     * Used by sync() when no handler is given, so the two-argument sync never has to check for a
     * null delegate.
     */
    private final IEntrySyncEventsHandler<C> DUMMY_EVENT_HANDLER = new IEntrySyncEventsHandler<C>()
	    {
        	public void onEntryDropped(C storage)
	        {
	        }

        	public void onEntryUpdated(C storage)
	        {
	        }
    };
    
    /**
     * Constructs a new instance of the cache.
     * 
     * @param cacheId
     * 		An identifier of the cache (used in logging messages).
     * @param provider
     * 		A component which implements the underlying operations of the cache
     * @param logger
     * 		A logger
     */
    public EntityCache(String cacheId, IEntityCacheOperationsProvider<T, C> provider, ILogger logger)
    {
        super();
        this.storageCache = new HashMap<String, C>();
        this.lmStamps = new HashMap<String, Long>();
        this.provider = provider;
        this.logger = logger;
        // A null id becomes an empty string so the logger name is always built without a null.
        this.cacheId = cacheId != null ? cacheId : "";
    }


	/**
	 * Synchronizes the entities from the DB layer with those from the internal cache.
	 */
    public synchronized void sync()
    {
    	this.sync(DUMMY_EVENT_HANDLER);
    }
    
    
	/**
	 * Synchronizes the entities from the DB layer with those from the internal cache.
	 */
    public synchronized void sync(IEntrySyncEventsHandler<C> delegate)
    {
        // set of storage IDs checked in this run
        final Set<String> processed = new HashSet<String>();
        // Start time, used only for the duration written to the debug log at the end.
        long checkPoint = System.currentTimeMillis();
        provider.visit(new IEntityCacheOperationsProvider.IEntryVisitor<T>()
            {
            	@Override
                public void visit(T dbEntry)
                {
                    String id = provider.getEntryId(dbEntry);
                    C cObject = storageCache.get(id);
                    boolean needsUpdate = false;
                    // check cache status
                    if (cObject == null)
                    {
                        needsUpdate = true;
                    }
                    // A null timestamp from the provider always forces a reload, so entries
                    // without a modification time are rebuilt on every sync.
                    Long cachedVersion = lmStamps.get(id);
                    Long lmTime = provider.getLastModificationTime(dbEntry);
                    
                    // Reload when the stored stamp is older; an equal stamp counts as unchanged.
                    // For example, a stored 100 and a database 100 means no reload, while a
                    // database 101 means reload.
                    if (lmTime == null || cachedVersion == null || cachedVersion < lmTime)
                    {
                        needsUpdate = true;
                    }
                    if (needsUpdate)
                    {
                    	// construct object
                        C newObject;
                        try
                        {
                            // The id is marked as processed only after createEntry succeeds. If it
                            // throws, the id stays unprocessed, so an entry that was already
                            // cached is dropped in the removal pass below.
                            newObject = provider.createEntry(dbEntry);
                            processed.add(id);
                            debug(logger, "reloading storage: " + id);
                            storageCache.put(id, newObject);
                            lmStamps.put(id, lmTime);
                            if (cObject != null)
                            {
                                // The handler gets the old object only when one existed; loading a
                                // new id fires no event.
                                delegate.onEntryUpdated(cObject);
                            }
                        }
                        catch (IOException e)
                        {
                            logger.fatal("Problem loading state storage '" + id + "'", e);
                        }
                    }
                    else
                    {
                        processed.add(id);
                    }
                }
            });
        
        // look for storages which no longer exist
        Set<String> remove = new HashSet<String>();
        // Removal ids are collected first so the map is never changed while its key set is being
        // iterated.
        for (String existing : storageCache.keySet())
        {
            if (!processed.contains(existing))
            {
                remove.add(existing);
            }
        }
        for (String key : remove) 
        {
            debug(logger, "Removing storage: " + key);
            C out = storageCache.remove(key);
            lmStamps.remove(key);
            // Called after the entry has been removed; the handler receives the object that was
            // removed.
            delegate.onEntryDropped(out);
        }
        debug(logger, "Sync took: " + (System.currentTimeMillis() - checkPoint) + "ms");
    }

    
    /**
     * Adds an entry without a timestamp, so the next sync reloads it if the provider still lists
     * the key, or drops it if the provider does not.
     */
    public synchronized C put(String key, C item) 
    {
    	return storageCache.put(key, item);
    }
    

    private void debug(ILogger logger, String msg) 
    {
        // A sub-logger is created on every call and carries the cache id in its name.
        logger.createSubLogger("entity cache: " + this.cacheId).debug(msg);
    }

    /**
     * Provides list of currently known storages. Note that the collection of
     * storages is current only as long as no {@link #sync sync()} is invoked.
     * @return unmodifiable list of loaded storages.
     */
    public synchronized Collection<C> getStorages()
    {
        // The returned view is backed by the live map; reading it outside this monitor while a
        // sync runs is not synchronized.
        return Collections.unmodifiableCollection(storageCache.values());
    }

    /**
     * Provides storage cached by given key.
     */
    public synchronized C getStorage(String key)
    {
        return storageCache.get(key);
    }

    /**
     * Given storage becomes invalid and will be reloaded during next
     * {@linkplain #sync()} call.
     */
    public synchronized void forceStorageChanged(String key)
    {
        // Only the stamp is removed; the cached object stays available until the next sync
        // replaces it.
        lmStamps.remove(key);
    }
    

	public static interface IEntrySyncEventsHandler<C>
	{
		/**
		 * Called by the cache when a new version of an existing entry is loaded
		 * from the DB.
		 */
		void onEntryUpdated(C oldEntry);

    	/**
    	 * Called by the cache when an existing entry is dropped.
    	 */
    	void onEntryDropped(C oldEntry);

	}
}
