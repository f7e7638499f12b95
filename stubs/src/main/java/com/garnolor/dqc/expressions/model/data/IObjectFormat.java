// Stand-in for the host platform's record format: the named, typed attributes of a data object.
package com.garnolor.dqc.expressions.model.data;

import com.garnolor.dqc.expressions.access.IObjectAttributeAccessor;

public interface IObjectFormat {

    ObjectAttributeInfo[] getColumns();

    /** Returns the attribute of that name, or null. */
    ObjectAttributeInfo getColumnByName(String name);

    /** Returns an accessor for the named attribute. */
    IObjectAttributeAccessor createBinding(String columnName);

    IObject createNewObject();
}
