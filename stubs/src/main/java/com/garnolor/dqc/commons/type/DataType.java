// Stand-in for the host platform's configurable data type: the type chosen for a mapped variable in a configuration.
package com.garnolor.dqc.commons.type;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

/**
 * Data type as written in configuration files (one constant per concrete {@link DataTypeEnum} value).
 */
public enum DataType {
    STRING(DataTypeEnum.STRING),
    INTEGER(DataTypeEnum.INTEGER),
    LONG(DataTypeEnum.LONG),
    FLOAT(DataTypeEnum.FLOAT),
    BOOLEAN(DataTypeEnum.BOOLEAN),
    DATETIME(DataTypeEnum.DATETIME),
    DAY(DataTypeEnum.DAY);

    private final DataTypeEnum type;

    DataType(DataTypeEnum type) {
        this.type = type;
    }

    public DataTypeEnum toEnum() {
        return type;
    }

    public RuntimeDataType toRuntimeType() {
        return RuntimeDataType.valueOf(type);
    }
}
