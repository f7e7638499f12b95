/*
 * Configuration of how results are mapped to named outputs. It holds an array of result-set
 * mappings, each a name with an integer index, and an array of output-parameter mappings, each a
 * name with a DataType. Both kinds share a name and an export flag from AbstractMapping. The
 * arrays are kept as given and stay null until set.
 */
package com.garnolor.adt.task.base;

import com.garnolor.dqc.commons.annotations.DisplayExpression;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.Invisible;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.type.DataType;

/**
 * Mapping of expected input parameters and output variables
 */
public class Mapping {

	private ResultSetMapping[] resultSet;
	private ParameterMapping[] outputParameters;

	@Expanded
	public ResultSetMapping[] getResultSet() {
		return resultSet;
	}

	public void setResultSet(ResultSetMapping[] resultSet) {
		this.resultSet = resultSet;
	}

	@Expanded
	public ParameterMapping[] getOutputParameters() {
		return outputParameters;
	}

	public void setOutputParameters(ParameterMapping[] parameters) {
		this.outputParameters = parameters;
	}

	public abstract static class AbstractMapping {

		private String name;
		/**
		 * Export defaults to true and is hidden from display, so entries are exported unless
		 * configuration sets it to false.
		 */
		private boolean export = true;

		@Required
		@DisplayPriority(priority = 1)
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@DisplayPriority(priority = 10)
		@Invisible
		public boolean isExport() {
			return export;
		}

		public void setExport(boolean export) {
			this.export = export;
		}
	}

	@DisplayExpression("${name}:${index}")
	public static class ResultSetMapping extends AbstractMapping {

		/**
		 * The index defaults to 1 when it is not configured.
		 */
		private int index = 1;

		@Required
		@DisplayPriority(priority = 2)
		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}
	}

	/**
	 * Shown in editors as the name and the type, separated by a colon.
	 */
	@DisplayExpression("${name}:${type}")
	public static class ParameterMapping extends AbstractMapping {

		private DataType type;

		@Required
		@DisplayPriority(priority = 2)
		public DataType getType() {
			return type;
		}

		public void setType(DataType type) {
			this.type = type;
		}
	}
}
