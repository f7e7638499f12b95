package com.garnolor.adt.model.storage;

import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Internal helper class used to prevent
 * errors when several threads try to access same file.
 *
 */
public class FileLocker {

    /**
     * Paths currently held by some caller. All access, including the wait and notify, is
     * synchronized on this set, so it doubles as the monitor.
     */
    private Set<String> inProcess = new HashSet<>();

    private static String getFileId(File file) {
        // The absolute path is the key, so relative and absolute File objects for the same
        // location share one lock. Paths are not canonicalized, so links are not merged.
        return file.getAbsoluteFile().getPath();
    }

    /**
     * Tries to lock given file from further access. If file is locked, waits till file will be unlocked and then
     * locks it again.
     *
     * @param f file to lock
     */
    public void lockFile(File f) {
        String fileId = getFileId(f);
        synchronized (inProcess) {
            // Loop rather than a single wait, because notifyAll wakes every waiter and only one
            // can take the freed path.
            while (inProcess.contains(fileId)) {
                try {
                    inProcess.wait();
                } catch (InterruptedException e) {
                    throw new WrappingRuntimeException(e);
                }
            }
            inProcess.add(fileId);
        }
    }

    /**
     * Unlocks given file from locking. If file is not locked, do nothing.
     *
     * @param f file to unlock
     */
    public void unlockFile(File f) {
        String fileId = getFileId(f);
        synchronized (inProcess) {
            inProcess.remove(fileId);
            // Wakes waiters for every path, not just this one; the others re-check and go back to
            // waiting.
            inProcess.notifyAll();
        }
    }
}
