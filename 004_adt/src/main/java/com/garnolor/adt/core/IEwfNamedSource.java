/*
 * A source id bound to a directory, used to resolve source-prefixed workflow paths.
 */
package com.garnolor.adt.core;

import java.io.File;

public interface IEwfNamedSource  {
    String getId();
    File getPath();
}
