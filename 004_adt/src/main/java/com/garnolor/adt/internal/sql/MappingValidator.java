/*
 * Checks an SQL mapping and reports problems as messages on the validation context instead of
 * throwing. Output parameter names and result set names all pass through one shared names
 * collector, so a name used twice within or across those lists, or across calls sharing the
 * collector, is reported as duplicated. When the mapping is mandatory, it must have at least one
 * output parameter or result set entry, and checked result set entries also need an index above
 * zero.
 */
package com.garnolor.adt.internal.sql;

import com.garnolor.adt.task.base.Mapping;
import com.garnolor.adt.task.base.SqlMapper;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

import java.util.List;

public class MappingValidator {

    /**
     * Validates sql mapping
     *
     * @param mapping
     * @param context
     * @param path
     * @param mandatory
     * @param namesCollector
     *            - list into which all defined names are added
     */
    static public void validate(Mapping mapping, IValidationContext context, PathContext path, boolean mandatory, List<String> namesCollector) {
        // A missing mapping is an error only when mandatory; otherwise nothing further is checked.
        if (mapping == null) {
            if (mandatory) {
                context.addMessage(Severity.ERROR, "wf.validate.sqlTask.missingMappingElement", null, path);
            }
            return;
        }
        boolean mapsOutputParams = false;

        Mapping.ParameterMapping[] params = mapping.getOutputParameters();
        if (params != null) {
            PathContext outputParamsPath = path.addProperty("outputParameters");
            int pos = 0;
            for (Mapping.ParameterMapping pm : params) {
                pos++;
                mapsOutputParams = true;

                // Message positions are 1-based while path indices are 0-based: the first
                // parameter is reported as position 1 at index 0.
                validateName(pm.getName(), "outputParameter", pos, context, outputParamsPath.addIndex(pos - 1), namesCollector);
            }
        }

        // Result set entries are checked only for mandatory mappings without output parameters;
        // with output parameters or an optional mapping they are not validated here.
        if (mandatory && !mapsOutputParams && !validateResultSetMapping(mapping.getResultSet(), context, path.addProperty("resultSet"), namesCollector)) {
            context.addMessage(Severity.ERROR, "wf.validate.sqlTask.missingMappingEntries", null, path);
        }
    }

    private static void validateName(String name,
        String elementName,
        int pos,
        IValidationContext context,
        PathContext path, List<String> paramNamesCollector)
    {
        // Names are compared after trimming, so ' id' and 'id' count as duplicates.
        String rName = StringUtil.trimToNull(name);

        if (rName == null) {
            context.addMessage(Severity.ERROR, "wf.validate.sqlTask.missingSqlParameterName", new Object[] { elementName, pos }, path);
        }
        if (paramNamesCollector.contains(rName)) {
            context.addMessage(Severity.ERROR, "wf.validate.sqlTask.duplicatedSqlParameterName", new Object[] { rName }, path);
        }
        paramNamesCollector.add(rName);

    }

    static public void validateResultSet(SqlMapper mapping, IValidationContext context, PathContext path, boolean mandatory,
        List<String> namesCollector)
    {
        if (mapping == null) {
            if (mandatory) {
                context.addMessage(Severity.ERROR, "wf.validate.sqlTask.missingMappingElement", null, path);
            }
            return;
        }

        if (mandatory && !validateResultSetMapping(mapping.getResultSet(), context, path.addProperty("resultSet"), namesCollector)) {
            context.addMessage(Severity.ERROR, "wf.validate.sqlTask.missingMappingEntries", null, path);
        }
    }

    private static boolean validateResultSetMapping(Mapping.ResultSetMapping[] rsm, IValidationContext context, PathContext path, List<String> namesCollector) {
        boolean mapsResultSetValue = false;
        if (rsm != null) {
            int pos = 0;
            for (Mapping.ResultSetMapping rs : rsm) {
                pos++;
                mapsResultSetValue = true;

                validateName(rs.getName(), "resultSet", pos, context, path.addIndex(pos - 1), namesCollector);

                int idx = rs.getIndex();
                // Indices are 1-based, so zero or negative is an error; the upper bound can only
                // be checked at run time against the row width.
                if (idx <= 0) {
                    context.addMessage(Severity.ERROR, "wf.validate.sqlTask.invalidRSIndex", new Object[] { idx, rs.getName() }, path);
                }
            }
        }
        return mapsResultSetValue;
    }

}
