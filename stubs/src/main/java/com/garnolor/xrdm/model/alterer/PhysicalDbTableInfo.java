// Stand-in for the host platform's relational layer (compile-only, no behaviour: reached only by the refused workflow server component): table description.
package com.garnolor.xrdm.model.alterer;

public class PhysicalDbTableInfo<T> {
}
