package com.garnolor.adt.internal.sql;

/**
 *
 * SQL task returns some values explicitly and sets them as node parameters. This class contains
 * names and values.
 */
public class EwfSqlTaskReturnCodes {

    /**
     *
     * Name of node parameter where error message is stored. Stored if it was unexpected error
     */
    public static final String ERROR_CODE = "ERROR_CODE";

    /** Code saying that there was no result set, but it was expected */
    public static final int RC_NO_RESULT_SET = -1;

    /** Code saying that result set was empty, but it was expected */
    public static final int RC_RESULT_NO_DATA = -2;

    /** Mapping is invalid (for example references nonexisting index) */
    public static final int RC_BAD_MAPPING = -3;

    /** Error while calling SQL */
    public static final int RC_SQL_ERROR = -4;

}
