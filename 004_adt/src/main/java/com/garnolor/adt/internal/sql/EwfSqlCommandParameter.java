package com.garnolor.adt.internal.sql;

import com.garnolor.adt.variables.VarValue;
import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;
import com.garnolor.core.sql.jdbc.JdbcStrategyFactory;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Describes the parameter of SQL command/query.
 * 
 * Output parameter can use specific handling strategies for reading result sets and/or callable statements
 * (the required format may depend on used database driver). The strategy is stored within the parameter.
 */
public class EwfSqlCommandParameter {
	/** Parameter index in SQL statement */
	private final int index;
	/** Parameter name */
	private final String name;
	/** Is this an output parameter? */
	private final boolean output;
	/** Parameter datatype */
	private final RuntimeDataType dataType;
	/** Strategy for setting/reading the parameter */
	private final IJdbcIOStrategy strategy;
	/** Input value supplied to the statement */
	private final Object inputValue;
	
	
	/**
	 * Instances come only from the two factory methods; input parameters carry no name or data
	 * type, output parameters no input value.
	 */
	private EwfSqlCommandParameter(int index, String name, boolean output, RuntimeDataType dataType, IJdbcIOStrategy strategy, Object inputValue) {
		this.index = index;
		this.name = name;
		this.output = output;
		this.dataType = dataType;
		this.strategy = strategy;
		this.inputValue = inputValue;
	}

	/**
	 * Creates the input parameter.
	 * 
	 * @param index parameter index in command
	 * @param value parameter value
	 * @return new parameter
	 */
	public static EwfSqlCommandParameter createInputParameter(int index, VarValue value) {
		// The strategy follows the value's declared type, not its runtime value, so a null value
		// still gets a typed strategy.
		IJdbcIOStrategy strategy = JdbcStrategyFactory.getStrategyForSqlType(EwfSqlUtils.simpleClazzToSqlType(value.getType()));
		// Name and data type stay null, so getDataType and readFromStatement cannot be used on an
		// input parameter.
		return new EwfSqlCommandParameter(index, null, false, null, strategy, value.getValue());
	}
	

	/**
	 * Creates an output parameter.
	 * 
	 * @param index parameter index in command
	 * @param name parameter name in statement
	 * @param dataType parameter data type
	 * @return new parameter
	 */
	public static EwfSqlCommandParameter createOutputParameter(int index, String name, RuntimeDataType dataType) {
		IJdbcIOStrategy strategy = JdbcStrategyFactory.getStrategyForSqlType(EwfSqlUtils.simpleClazzToSqlType(dataType));
		// An output parameter has no input value; setToStatement would send null.
		return new EwfSqlCommandParameter(index, name, true, dataType, strategy, null);
	}
	
	/**
	 * Returns parameter index.
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Returns parameter name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Checks, whether this is an output parameter.
	 */
	public boolean isOutput() {
		return output;
	}

	/**
	 * Returns parameter data type.
	 */
	public RuntimeDataType getDataType() {
		return dataType;
	}
	
	/**
	 * Returns parameter strategy.
	 */
	public IJdbcIOStrategy getStrategy() {
		return strategy;
	}
	
	/**
	 * Returns parameter input value that should be used in the {@link PreparedStatement}.
	 */
	public Object getInputValue() {
		return inputValue;
	}

	/**
	 * Sets the parameter value to the prepared statement.
	 * 
	 * @param statement prepared statement
	 * @throws SQLException 
	 */
	public void setToStatement(PreparedStatement statement) throws SQLException {
		// Index is the 1-based JDBC parameter position.
		strategy.toSqlStatement(index, inputValue, statement);
	}
	
	/**
	 * Registers parameter in an output statement.
	 * 
	 * @param statement callable statement
	 * @throws SQLException 
	 */
	public void registerToStatement(CallableStatement statement) throws SQLException {
		// Registers the SQL type from the strategy, which was derived from the parameter's data
		// type.
		statement.registerOutParameter(index, strategy.getSqlType());
	}
	
	/**
	 * Reads parameter value from an output statement.
	 * 
	 * @param statement query statement
	 * @return read value
	 * @throws SQLException
	 */
	public Object readFromStatement(CallableStatement statement) throws SQLException {
		// Converts to the value class of the data type; dataType is null for input parameters,
		// so this throws for them.
		return EwfSqlUtils.fromSqlObject(strategy.fromSqlStatement(index, statement), dataType.getTypeClass());
	}
}
