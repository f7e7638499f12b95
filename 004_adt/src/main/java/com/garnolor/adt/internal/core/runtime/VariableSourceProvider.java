/*
 * Exposes the variables held by an IEwfVariableSupport to the expression compiler as one unnamed
 * input source whose record columns are those variables. The provider hands out the source, the
 * source holds a record format, and the format builds holder objects and per-name accessors.
 * Accessors read and write through the support inside the object they are given, not the support
 * the format was built with.
 */
package com.garnolor.adt.internal.core.runtime;

import com.garnolor.adt.variables.IEwfVariableSupport;
import com.garnolor.adt.variables.SimpleCaseInsensitiveVariableProvider;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.expressions.access.IObjectAttributeAccessor;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.data.IObjectFormat;
import com.garnolor.dqc.expressions.model.data.IObjectSource;
import com.garnolor.dqc.expressions.model.data.IObjectSourceProvider;
import com.garnolor.dqc.expressions.model.data.ObjectAttributeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Variable source for expression compiler
 *
 */
public class VariableSourceProvider implements IObjectSourceProvider {
    private IEwfVariableSupport support;

    public VariableSourceProvider(IEwfVariableSupport support) {
        this.support = support;
    }

    /**
     * Each call builds a new source, and with it a new snapshot of the variable columns.
     */
    public IObjectSource getDefaultSource() {
        return new EwfVariableSource(support);
    }

    /**
     * Only the unnamed (null) source exists; any name gives null.
     */
    public IObjectSource getSource(String aName) {
        if (aName == null) {
            return getDefaultSource();
        }
        return null;
    }

    public int getSourceOrder(String aName) {
        return 0;
    }

    public IObjectSource[] getSources() {
        return new IObjectSource[]{getDefaultSource()};
    }

    public static class EwfVariableSource implements IObjectSource {
        private final IObjectFormat recordFormat;

        public EwfVariableSource(IEwfVariableSupport support) {
            // The column list is fixed here, so variables added to support later are missing from
            // getColumns, though getColumnByName still finds them.
            this.recordFormat = new EwfVariableRecordFormat(support);
        }

        public String getSourceIdentificationName() {
            return null;
        }

        public IObjectFormat getRecordFormat() {
            return recordFormat;
        }

        public boolean isInput() {
            return true;
        }

    }

    private static class EwfVariableRecordFormat implements IObjectFormat {

        private final IEwfVariableSupport support;
        private final ObjectAttributeInfo[] columns;

        public EwfVariableRecordFormat(IEwfVariableSupport support) {
            this.support = support;
            this.columns = createColumns(support);
        }

        // interface implementations

        public ObjectAttributeInfo[] getColumns() {
            return columns;
        }

        public ObjectAttributeInfo getColumnByName(String name) {
            // A live lookup rather than a search of the column snapshot; a name with no value
            // gives null.
            VarValue var = support.getVariableValue(name);
            if (var != null) {
                return new ObjectAttributeInfo(name, var.getType());
            } else {
                return null;
            }
        }

        public IObjectAttributeAccessor createBinding(String columnName) {
            return new SimpleVariableAccessor(columnName);
        }

        public IObject createNewObject() {
            return new SimpleCaseInsensitiveVariableProvider.VariableHolderObject(support);
        }

        // static helpers

        private static ObjectAttributeInfo[] createColumns(IEwfVariableSupport support) {
            // Every listed name is expected to have a value, because getType is called on it
            // directly.
            List<ObjectAttributeInfo> list = new ArrayList<ObjectAttributeInfo>();
            for (String varName : support.listVariableNames()) {
                VarValue varValue = support.getVariableValue(varName);
                list.add(new ObjectAttributeInfo(varName, varValue.getType()));
            }
            return list.toArray(new ObjectAttributeInfo[list.size()]);
        }
    }

    public static class SimpleVariableAccessor implements IObjectAttributeAccessor {
        private String name;

        private SimpleVariableAccessor(String name) {
            this.name = name;
        }

        /**
         * The value is cast to String, so any other type throws ClassCastException; an object that
         * is not a VariableHolderObject throws IllegalStateException.
         */
        public void set(IObject obj, Object value) {
            if (!(obj instanceof SimpleCaseInsensitiveVariableProvider.VariableHolderObject)) {
                throw new IllegalStateException("ivalid data object");
            }
            IEwfVariableSupport support = ((SimpleCaseInsensitiveVariableProvider.VariableHolderObject) obj).getVariableSupport();
            support.setVariableValue(name, new VarValue((String) value));
        }

        public Object get(IObject obj) {
            if (!(obj instanceof SimpleCaseInsensitiveVariableProvider.VariableHolderObject)) {
                throw new IllegalStateException("ivalid data object");
            }
            IEwfVariableSupport support = ((SimpleCaseInsensitiveVariableProvider.VariableHolderObject) obj).getVariableSupport();
            VarValue var = support.getVariableValue(name);
            // String values are trimmed and blank ones become null: "  x " gives "x", "   " gives
            // null. Values of other types are returned unchanged.
            if (var.getType().isString()) {
                return StringUtil.trimToNull((String) var.getValue());
            } else {
                return var.getValue();
            }
        }
    }

}
