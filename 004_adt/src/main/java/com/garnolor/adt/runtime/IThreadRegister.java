/*
 * Tracks threads started by a workflow run; execute calls finishAll once the main thread ends.
 */
package com.garnolor.adt.runtime;

import java.io.File;

public interface IThreadRegister {

    public void finishAll();

    public void registerTread(Thread thread);

    public int getInvokedId(File workflow);
}
