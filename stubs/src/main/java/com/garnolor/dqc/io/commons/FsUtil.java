// Stand-in for the host platform's stream and file helpers: copying, quiet closing and recursive deletion over java.io.
package com.garnolor.dqc.io.commons;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class FsUtil {

    private static final int BUFFER_SIZE = 8192;

    private FsUtil() {
    }

    /** Copies the whole input to the output and flushes the output; neither stream is closed. */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        long total = 0;
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }

    /** Copies the whole reader to the writer and flushes the writer; neither is closed. */
    public static long copy(Reader in, Writer out) throws IOException {
        char[] buf = new char[BUFFER_SIZE];
        long total = 0;
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }

    /** Closes the given object, ignoring null and any error. */
    public static void safeClose(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // ignored on purpose
        }
    }

    /** Deletes the directory with all its content. @return true when it no longer exists */
    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child);
                } else {
                    child.delete();
                }
            }
        }
        dir.delete();
        return !dir.exists();
    }
}
