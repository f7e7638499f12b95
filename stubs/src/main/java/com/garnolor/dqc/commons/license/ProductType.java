// Stand-in for the host platform's product types (what a licence is checked for).
package com.garnolor.dqc.commons.license;

public enum ProductType {
    ENGINE
}
