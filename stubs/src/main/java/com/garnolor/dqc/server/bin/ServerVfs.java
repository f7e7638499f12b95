// Stand-in for the host platform's versioned file system service: hands out handles on the server's file system and logs a reload; it is not rebuilt.
package com.garnolor.dqc.server.bin;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.server.interfaces.services.FileSystemMessages;
import com.garnolor.dqc.server.services.refreshfs.IVersionedFileSystemService;
import com.garnolor.dqc.server.services.refreshfs.IVfsHandle;

public class ServerVfs implements IVersionedFileSystemService {
    private final IFileSystem fileSystem;
    private final ILogger logger;

    public ServerVfs(IFileSystem fileSystem, ILogger logger) {
        this.fileSystem = fileSystem;
        this.logger = logger;
    }

    @Override
    public IVfsHandle createFsHandle() {
        return new IVfsHandle.FixedFsHandle(fileSystem);
    }

    @Override
    public void refreshFileSystem(IIdentity identity, FileSystemMessages messages) {
        logger.info("file system reloaded by " + identity.getName());
    }
}
