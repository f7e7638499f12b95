/*
 * How a task's prerequisite links are accepted. ALL_VALID is the default.
 */
package com.garnolor.adt.core;

public enum EwfTaskAcceptMode {

    ALL_VALID,
    AT_LEAST_ONE;

    public static EwfTaskAcceptMode getDefaultAcceptMode() {
        return ALL_VALID;
    }
}
