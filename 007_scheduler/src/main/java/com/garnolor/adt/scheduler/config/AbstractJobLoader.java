/*
 * Keeps an in-memory index of job definitions, one cache per named source, built from the
 * configuration files in each source's config folder. At construction it creates the file filter
 * and the config accessor, then builds and syncs one cache for each source listed by the
 * environment. Each cache walks its folder through JobDefOperationsProvider, keeps files whose
 * extension matches the subclass's extension, and turns each file into a job info via
 * createJobInfo followed by reload. Lookups split a schedule id into source id and file name to
 * find the cache entry. Subclasses supply the extension, root element name, config bean and job
 * info types.
 */
package com.garnolor.adt.scheduler.config;

import com.garnolor.adt.core.EwfNamedPathInfo;
import com.garnolor.adt.core.EwfNamedSourceTools;
import com.garnolor.adt.core.IEwfNamedSource;
import com.garnolor.adt.runtime.cache.EntityCache;
import com.garnolor.adt.runtime.cache.IEntityCacheOperationsProvider;
import com.garnolor.adt.scheduler.AbstractJobInfo;
import com.garnolor.adt.scheduler.IAdtSchedulerEnvironment;
import com.garnolor.adt.scheduler.persister.IRunResultPersister;
import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.CaseInsensitiveSet;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Takes care of loading description of schedulable jobs from persisted definitions.
 */
public abstract class AbstractJobLoader<C extends AbstractScheduleConfigBean, J extends AbstractJobInfo<C>> {

    protected final AbstractJobConfigAccessor<C> accessor;

    protected final IRunResultPersister resultPersister;

    protected final IAdtSchedulerEnvironment env;

    private final FilenameFilter configFileFilter;

    /**
     * Keyed by source id; each cache keys its job infos by config file name.
     */
    private Map<String, EntityCache<File, J>> jobCachesById = new HashMap<String, EntityCache<File, J>>();

    public AbstractJobLoader(IAdtSchedulerEnvironment environment, IRunResultPersister persister) {
        this.env = environment;
        this.resultPersister = persister;
        // The filter must exist before the caches sync below, because syncing calls visit, which
        // reads configFileFilter.
        this.configFileFilter = createConfigFileFilter();
        // These overridable factories run inside the constructor, before any subclass field
        // initialisers, so overrides must not rely on subclass state.
        this.accessor = createJobConfigAccessor(createFileProvider(), environment.getLogger());
        for (IEwfNamedSource ws : env.listSources()) {
            String namedSourceId = EwfNamedSourceTools.composeWsName(ws.getId(), ".");
            EntityCache<File, J> cache = new EntityCache<File, J>("Schedule Defs[source:" + ws.getId()
                    + "]", new JobDefOperationsProvider(ws.getId(), environment.resolveConfigFile(namedSourceId
                    + "/.")), environment.getLogger());
            jobCachesById.put(ws.getId(), cache);
            // The first sync builds a job info for each matching file, which also loads and
            // validates its configuration.
            cache.sync();
        }
    }

    protected AbstractJobConfigAccessor<C> createJobConfigAccessor(AbstractJobConfigAccessor.IFileProvider fileProvider,
            ILogger logger) {
        // The anonymous accessor hands bean creation and the root element name back to this
        // loader's abstract methods.
        return new AbstractJobConfigAccessor<C>(fileProvider, logger) {
            protected C createScheduleConfigBean() {
                return AbstractJobLoader.this.createConfigBean();
            }

            protected String getRootElementName() {
                return AbstractJobLoader.this.getRootElementName();
            }
        };
    }

    protected AbstractJobConfigAccessor.IFileProvider createFileProvider() {
        return new AbstractJobConfigAccessor.IFileProvider() {
            @Override
            public File getFileFor(String scheduleId) {
                // The schedule id is resolved to a file by splitting it into a directory and a
                // name within its source.
                EwfNamedPathInfo pi = EwfNamedSourceTools.splitWfPath(env, scheduleId);
                return FilesystemUtils.combineFileNames(pi.getDir(), pi.getName());
            }
        };
    }

    protected abstract String getConfigFileExtension();

    protected FilenameFilter createConfigFileFilter() {
        return new ExtBasedFileFilter(new String[] { getConfigFileExtension() });
    }

    protected abstract J createJobInfo(String scheduleId);

    protected abstract C createConfigBean();

    protected abstract String getRootElementName();

    /**
     * Re-syncs each listed source's cache; sources are looked up by id, so only sources that had a
     * cache at construction are covered.
     */
    public void syncJobs() {
        for (IEwfNamedSource src : env.listSources()) {
            jobCachesById.get(src.getId()).sync();
        }
    }

    public J getJobInfoById(String id) {
        // The id's source part selects the cache, and its name part, the config file name, selects
        // the entry.
        EwfNamedPathInfo pi = EwfNamedSourceTools.splitWfPath(env, id);
        EntityCache<File, J> cache = jobCachesById.get(pi.getSourceId());
        return cache.getStorage(pi.getName());
    }

    public Collection<J> getAllJobs() {
        Collection<J> vset = new ArrayList<J>();
        for (IEwfNamedSource ws : env.listSources()) {
            EntityCache<File, J> cache = jobCachesById.get(ws.getId());
            // Results from all sources are concatenated in source order; the returned list is a
            // new one built per call.
            vset.addAll(cache.getStorages());
        }
        return vset;
    }

    /*
     * Private helpers
     */
    private static class ExtBasedFileFilter implements FilenameFilter {

        /**
         * Matching ignores case, so "job.SCH" is accepted for the extension "sch".
         */
        private Set<String> exts = new CaseInsensitiveSet();

        public ExtBasedFileFilter(String[] extensions) {
            for (String ext : extensions) {
                exts.add(ext);
            }
        }

        public boolean accept(File dir, String name) {
            String pattern = null;
            // Only the text after the last dot counts: for "a.tar.gz" the candidate extension is
            // "gz".
            int index = name.lastIndexOf(".");
            if (index >= 0) {
                pattern = name.substring(index + 1);
            }
            return exts.contains(pattern);
        }
    }

    /**
     * Supplies one cache with its entries: the filtered files of its source folder, their ids,
     * timestamps and the job infos built from them.
     */
    private class JobDefOperationsProvider implements IEntityCacheOperationsProvider<File, J> {

        private String sourceId;

        private File root;

        private JobDefOperationsProvider(String sourceId, File folder) {
            this.sourceId = sourceId;
            this.root = folder;
        }

        public void visit(IEntryVisitor<File> visitor) {
            // File.list returns names only, so each is joined with the root folder before being
            // visited.
            String[] files = root.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return configFileFilter.accept(dir, name);
                }
            });
            // folder missing or unreadable
            if (files == null) {
                return;
            }
            for (String file : files) {
                visitor.visit(new File(root, file));
            }
        }

        public J createEntry(File entry) throws IOException {
            // The schedule id is composed from the source id and the file name, so it matches what
            // getJobInfoById splits back apart.
            J e = createJobInfo(EwfNamedSourceTools.composeWsName(sourceId, entry.getName()));
            // A new job info is reloaded right away so its configuration, validation errors and
            // last run date are filled before the cache stores it.
            e.reload();
            return e;
        }

        public String getEntryId(File entry) {
            // The file name is the entry key, the same name getJobInfoById passes to getStorage.
            return entry.getName();
        }

        public Long getLastModificationTime(File entry) {
            // File.lastModified gives milliseconds since the epoch, or 0 if the file is gone or
            // unreadable.
            return Long.valueOf(entry.lastModified());
        }

    }

}
