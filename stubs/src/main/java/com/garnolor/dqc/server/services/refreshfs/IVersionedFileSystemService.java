// Stand-in for the host platform's versioned file system service: hands out file system handles and refreshes the file system.
package com.garnolor.dqc.server.services.refreshfs;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.server.interfaces.services.FileSystemMessages;

public interface IVersionedFileSystemService {

    /** A handle on the current version of the file system; dispose it when done. */
    IVfsHandle createFsHandle();

    /** Reloads the file system; problems are put into {@code messages}. */
    void refreshFileSystem(IIdentity identity, FileSystemMessages messages);
}
