// Stand-in for the host platform's sort direction of the persistence layer.
package com.garnolor.core.persistence.db;

public enum SortType {
    DESC
}
