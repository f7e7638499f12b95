/*
 * Kinds of link connection: normal and error.
 */
package com.garnolor.adt.core;

public enum EwfLinkType {
    NORMAL, ERROR;    
}
