// Stand-in for the host platform's file system handle: one version of the file system, held until disposed.
package com.garnolor.dqc.server.services.refreshfs;

import com.garnolor.dqc.resources.local.IFileSystem;

public interface IVfsHandle {

    IFileSystem getFileSystem();

    void dispose();

    /** Handle on a file system that never changes; dispose does nothing. */
    class FixedFsHandle implements IVfsHandle {
        private final IFileSystem fileSystem;

        public FixedFsHandle(IFileSystem fileSystem) {
            this.fileSystem = fileSystem;
        }

        @Override
        public IFileSystem getFileSystem() {
            return fileSystem;
        }

        @Override
        public void dispose() {
        }
    }
}
