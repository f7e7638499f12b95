package com.garnolor.adt.internal.core.runtime.services;

import com.garnolor.dqc.commons.sql.DataSourceConfiguration;
import com.garnolor.dqc.commons.sql.DataSourceImpl;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.sql.IDatabaseDriver;
import com.garnolor.dqc.commons.sql.util.BaseDatabaseSupport;
import com.garnolor.dqc.processor.bin.config.DataSourceConfig;
import com.garnolor.dqc.processor.bin.config.DatabaseDriverConfig;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Simplified DBC registry, for the cases, where data source is configured
 * directly and not wrapped with business layer.
 */
public class SimpleDatabaseSupport extends BaseDatabaseSupport {
	/** Mapping of names to data sources. */
	private Map<String, IDataSource> srcMap = new HashMap<String, IDataSource>();

	/**
	 * Creates and initializes the support.
	 * 
	 * @param conns data source configs.
	 */
	public SimpleDatabaseSupport(DataSourceConfig[] conns) {
		this(conns, null);
	}

	/**
	 * Creates and initializes the support.
	 * 
	 * @param conns data source configs.
	 * @param drivers database driver configs.
	 */
	public SimpleDatabaseSupport(DataSourceConfig[] conns, DatabaseDriverConfig[] drivers) {
		// The driver registry must exist before the loop below, which looks up a driver for each
		// data source.
		super(RuntimeConfigurationHelper.createDatabaseDriverRegistry(drivers));
		
		// A null array gives an empty registry.
		if (conns != null) {
			
			for (DataSourceConfig dci : conns) {
				final DataSourceConfiguration dsc = dci.toDataSourceConfiguration();
				final IDatabaseDriver driver = getDriverRegistry().getDriverForDataSourceConfig(dsc);
				// Data sources with the same name overwrite each other, so the last configured one
				// wins.
				srcMap.put(dci.getName(), DataSourceImpl.create(dsc, driver));
			}
		}
	}

	public String[] getRegisteredDataSourceNames() {
		Set<String> names = srcMap.keySet();
		// Order follows the HashMap and is not the configuration order.
		return names.toArray(new String[names.size()]);
	}
	
	public IDataSource[] getRegisteredDataSources() {
		Collection<IDataSource> sources = srcMap.values();
		return sources.toArray(new IDataSource[sources.size()]);
	}
	
	public IDataSource getDataSourceByName(String name) {
		// Returns null for an unknown name.
		return srcMap.get(name);
	}
	
}
