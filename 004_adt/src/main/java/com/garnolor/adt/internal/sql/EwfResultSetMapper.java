package com.garnolor.adt.internal.sql;

import com.garnolor.adt.variables.VarValue;
import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;
import com.garnolor.core.sql.jdbc.JdbcStrategyFactory;
import com.garnolor.dqc.commons.util.AssertUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Wraps the JDBC ResultSet and allows to map its values to EWF variables.
 */
public class EwfResultSetMapper {

	/** Wrapped resultset */
	private final ResultSet rs;
	/** Column data handling strategies */
	private IJdbcIOStrategy[] strategies;
	
	public EwfResultSetMapper(ResultSet rs) throws SQLException {
		AssertUtil.assertNotNull(rs, "no result set to read from");
		this.rs = rs;
		initialize();
	}
	
	/**
	 * Initializes the data handling strategies for columns.
	 * @throws SQLException
	 */
	private void initialize() throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		int colCount = meta.getColumnCount();
		// One strategy per column, chosen once from metadata so every row is read the same way.
		strategies = new IJdbcIOStrategy[colCount];
		for (int i = 0; i < colCount; i++) {
			// JDBC columns are 1-based, so array slot 0 describes column 1.
			strategies[i] = JdbcStrategyFactory.getStrategyForSqlType(meta.getColumnType(i + 1));
		}
	}
	
	/**
	 * Fetches the next row and maps the values to variables.
	 * 
	 * @return EWF variable values for columns of current result set row
	 * 
	 * @throws SQLException
	 */
	public VarValue[] fetchNextRow() throws SQLException {
		boolean hasNext = rs.next();
		if (!hasNext) {
			// Null, not an empty array, signals that the result set is exhausted.
			return null;
		}
		VarValue[] values = new VarValue[strategies.length];
		for (int i = 0; i < strategies.length; i++) {
			// Index i + 1 converts back to the 1-based JDBC column number.
			Object o = strategies[i].fromResultSet(i + 1, rs);
			values[i] = EwfSqlUtils.fromResultSet(o, strategies[i].getSqlType());
		}
		return values;
	}
}
