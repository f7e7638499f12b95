package com.garnolor.adt.internal.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * An object that encapsulates the SQL command text and a list of
 * encapsulated SQL command parameters.
 */
public class EwfSqlCommandData {
	/** Command text. */
	private final String command;
	/** Command parameters. */
	private final List<EwfSqlCommandParameter> parameters = new ArrayList<EwfSqlCommandParameter>();
	/** Number of output parameters */
	private final int outputParamsCount;
	
	public EwfSqlCommandData(String sql, List<EwfSqlCommandParameter> pars) {
		command = sql;
		int outParams = 0;
		// Null parameters give an empty command; the list is copied so later changes to pars do
		// not affect this object.
		if (pars != null) {
			for (EwfSqlCommandParameter par : pars) {
				parameters.add(par);
				if (par.isOutput()) {
					outParams++;
				}
			}
		}
		// The output count is fixed here, so parameters added later through getParameters do not
		// change hasOutputParameters.
		outputParamsCount = outParams;
	}
	
	public String getCommand() {
		return command;
	}
	
	public List<EwfSqlCommandParameter> getParameters() {
		return parameters;
	}
	
	public boolean hasOutputParameters() {
		return outputParamsCount > 0;
	}
}
