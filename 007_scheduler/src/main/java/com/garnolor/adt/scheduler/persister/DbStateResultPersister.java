package com.garnolor.adt.scheduler.persister;

import com.garnolor.adt.runtime.instance.IIdGenerator;
import com.garnolor.adt.scheduler.IAdtSchedulerEnvironment;
import com.garnolor.adt.scheduler.job.RunResult;
import com.garnolor.adt.scheduler.job.RunResultInfo;
import com.garnolor.adt.scheduler.model.IJobExecutionContext;
import com.garnolor.core.persistence.IPersistedTable;
import com.garnolor.core.persistence.IPersistenceTransaction;
import com.garnolor.core.persistence.ITableAccessor;
import com.garnolor.core.persistence.ITableRow;
import com.garnolor.core.persistence.ITableRowIterator;
import com.garnolor.core.persistence.PersistenceColumnInfo;
import com.garnolor.core.persistence.PersistenceColumnType;
import com.garnolor.core.persistence.PersistenceLayerException;
import com.garnolor.core.persistence.PersistenceProcessingMode;
import com.garnolor.core.persistence.db.OrderingDefinition;
import com.garnolor.core.persistence.db.SortType;
import com.garnolor.core.persistence.db.SqlPersistenceLayer;
import com.garnolor.core.persistence.utils.PersistenceUtils;
import com.garnolor.core.sql.common.ConfigException;
import com.garnolor.core.sql.common.FileBasedConfigEnvironment;
import com.garnolor.core.sql.common.IConfigEnvironment;
import com.garnolor.dqc.commons.annotations.DataSource;
import com.garnolor.dqc.commons.annotations.DisableProtocol;
import com.garnolor.dqc.commons.annotations.FileName;
import com.garnolor.dqc.commons.annotations.Invisible;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Persister that stores limited amount of recent job execution states.
 *
 */
public class DbStateResultPersister extends BaseLimitedHistoryPersister {
	/** Table name. */
	private static final String TABLE_NAME = "job_exec_state";
	/** Name of the column with execution id. */
	private static final String COL_ID = "id";
	/** Name of the column with schedule id. */
	private static final String COL_SCHEDULE_ID = "schedule_id";
	/** Name of the column with execution date. */
	private static final String COL_DATE = "creation_date";
	/** Name of the column with execution state. */
	private static final String COL_STATE = "exec_state";
	/** Name of the column with target id. */
	private static final String COL_TGT_ID = "target_id";
	/** Name of the column with human readable execution description. */
	private static final String COL_DESC = "exec_desc";

	/** Dialect file name. */
	private String dialectFile;
	/** Name of the data source. */
	private String dataSource;
	/** Prefix of table names for current persister. */
	private String prefix;
	/** Persistence layer for job executions. */
	private SqlPersistenceLayer layer;
	/** Table for storing data of this persister. */
	private IPersistedTable table;
	/** id generator for this persister. */
	private IIdGenerator idGenerator;

	/**
	 * Resolves the data source, creates the persistence layer and registers the state table. It
	 * must run before load, persist or delete, which use layer and table without null checks.
	 */
	@Override
	public void initialize(IAdtSchedulerEnvironment env) {
		// get the data source
		IDatabaseSupport dsp = env.getService(IDatabaseSupport.class);
		IDataSource ds = dsp.getDataSourceByName(dataSource);
		if (ds == null) {
			throw new IllegalStateException("scheduler db persister: specified data source '" + dataSource + "' not found");
		}
		// default table name prefix
		if (prefix == null) {
			prefix = "schdef_";
		}
		// create configuration environment
		IConfigEnvironment ce = new FileBasedConfigEnvironment(env.getServerConfigFolder());
		try {
			// A null prefix is replaced by "schdef_" above, before this call, so the layer always
			// has a table prefix.
			this.layer = SqlPersistenceLayer.createPersistenceLayer(ds, prefix, this.dialectFile, null, ce);
			this.idGenerator = new IIdGenerator() {
				@Override
				public String getNextId() {
					// Ids come from the persistence layer's sequence and are returned as decimal
					// strings.
					return Long.toString(layer.nextId());
				}
			};
			// register table
			this.table = layer.registerTable(TABLE_NAME, createColumnInfos(), null, COL_ID, PersistenceProcessingMode.ALTER_ALL, true);
		} catch (ConfigException e) {
			throw new WrappingRuntimeException(e);
		} catch (PersistenceLayerException e) {
			throw new WrappingRuntimeException(e);
		} catch (SQLException e) {
			throw new WrappingRuntimeException(e);
		}
	}

	/**
	 * Return id generator for this persister.
	 *
	 * @return id generator for this persister
	 */
	@Invisible
	public IIdGenerator getIdGenerator() {
		return this.idGenerator;
	}

	@Override
	public void dispose() {
		// Calling this before initialize throws NullPointerException, because layer is only set
		// during initialize.
		this.layer.dispose();
	}

	/**
	 * The column order and types must match the values read in load and written in persist. The id
	 * is a LONG and the description is a CLOB, so long texts are supported.
	 */
	private List<PersistenceColumnInfo> createColumnInfos() {
		List<PersistenceColumnInfo> pci = new ArrayList<PersistenceColumnInfo>(5);
		pci.add(new PersistenceColumnInfo(COL_ID, PersistenceColumnType.LONG_INTEGER));
		pci.add(new PersistenceColumnInfo(COL_SCHEDULE_ID, PersistenceColumnType.STRING));
		pci.add(new PersistenceColumnInfo(COL_DATE, PersistenceColumnType.DATETIME));
		pci.add(new PersistenceColumnInfo(COL_STATE, PersistenceColumnType.STRING));
		pci.add(new PersistenceColumnInfo(COL_TGT_ID, PersistenceColumnType.STRING));
		pci.add(new PersistenceColumnInfo(COL_DESC, PersistenceColumnType.CLOB));
		return pci;
	}

	/**
	 * Validate configuration.
	 */
	public void validate() {
		if (dataSource == null) {
			throw new IllegalStateException("db persister: property 'dataSource' is not set");
		}
	}
	
	@Override
	public RunResultInfo[] load(String scheduleId) {
		try {
			IPersistenceTransaction t = layer.createTransaction();
			try {
				// get accessor
				ITableAccessor access = t.getTableAccessor(table);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put(COL_SCHEDULE_ID, scheduleId);
				List<OrderingDefinition> ordering = new ArrayList<OrderingDefinition>();
				// Newest first, by creation date. The base class relies on this order to decide
				// which entries to trim.
				ordering.add(new OrderingDefinition(COL_DATE, SortType.DESC));
				// now find the iterator
				ITableRowIterator it = access.findSorted(params, ordering, 0, Integer.MAX_VALUE);
				try {
					List<RunResultInfo> infos = new ArrayList<RunResultInfo>();
					while (it.hasNext()) {
						ITableRow tr = it.next();
						RunResultInfo rri = new RunResultInfo();
						// Throws if a stored id is null, because the value is unboxed.
						rri.setExecId(((Long) tr.getValue(COL_ID)).longValue());
						rri.setScheduleId((String)tr.getValue(COL_SCHEDULE_ID));
						rri.setDate((Date)tr.getValue(COL_DATE));
						rri.setDescription((String)tr.getValue(COL_DESC));
						// The state column holds the enum name written by persist, and
						// RunResult.fromString converts it back.
						rri.setState(RunResult.fromString((String)tr.getValue(COL_STATE)));
						rri.setInvocatedActionId((String)tr.getValue(COL_TGT_ID));
						infos.add(rri);
					}
					RunResultInfo[] ret = infos.toArray(new RunResultInfo[infos.size()]);
					return ret;
				} finally {
					it.close();
				}
			} finally {
				// This is a read-only transaction, so it is always rolled back, releasing it
				// without any changes.
				t.rollback();
			}
		} catch (PersistenceLayerException e) {
			throw new WrappingRuntimeException(e);
		}
	}
	
	@Override
	public void persist(String scheduleId, IJobExecutionContext context, RunResultInfo instanceInfo) {
		// first do basics
		super.persist(scheduleId, context, instanceInfo);
		// add our new entry
		try {
			IPersistenceTransaction t = layer.createTransaction();
			boolean committed = false;
			try {
				// get accessor
				ITableAccessor access = t.getTableAccessor(table);
				// create state object
				ITableRow row = access.createNew(instanceInfo.getExecId());
				row.setValue(COL_SCHEDULE_ID, scheduleId);
				row.setValue(COL_DATE, instanceInfo.getDate());
				row.setValue(COL_STATE, instanceInfo.getState().name());
				row.setValue(COL_TGT_ID, instanceInfo.getInvocatedActionId());
				row.setValue(COL_DESC, instanceInfo.getDescription());
				t.commit();
				committed = true;
			} finally {
				// Commit happens only after all values are set; otherwise the transaction is
				// rolled back while the exception is still being propagated.
				if (!committed) {
					PersistenceUtils.safeTransactionRollback(t);
				}
			}
		} catch (PersistenceLayerException e) {
			throw new WrappingRuntimeException(e);
		}
	}

	@Override
	public void delete(String scheduleId, RunResultInfo instanceInfo) {
		IPersistenceTransaction t = null;
		try {
			t = layer.createTransaction();
			// remove the specified row
			Map<String, Object> pars = new HashMap<String, Object>();
			pars.put(COL_ID, instanceInfo.getExecId());
			ITableAccessor acc = t.getTableAccessor(table);
			ITableRow row = acc.findFirst(pars);
			if (row != null) {
				row.delete();
			}
			t.commit();
		} catch (PersistenceLayerException exception) {
			// Failures are swallowed after rollback, so a failed delete leaves the row and the
			// caller is not told.
			PersistenceUtils.safeTransactionRollback(t);
		}
	}

	@Required
	@FileName(existing = true)
	@DisableProtocol(resource = true)
	public String getDialectFile() {
		return dialectFile;
	}

	public void setDialectFile(String dialect) {
		this.dialectFile = dialect;
	}

	@Required
	@DataSource
	public String getDataSource() {
		return dataSource;
	}

	/**
	 * Set the required data source name
	 *
	 * @param dataSource Data source id.
	 */
	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	/** @return the prefix of table names */
	public String getPrefix() {
		return this.prefix;
	}

	/**
	 * @param prefix Prefix for table names for this persister.
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
}
