// Stand-in for the host platform's file helpers: recursive directory deletion over java.io.
package com.garnolor.dqc.io.filesystem;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    private FileUtil() {
    }

    /**
     * Deletes the content of a directory, and the directory itself when {@code deleteSelf} is set.
     *
     * @throws IOException when a file or directory cannot be deleted
     */
    public static void deleteDir(File dir, boolean deleteSelf) throws IOException {
        // "dir/." names the directory too, but java.io cannot delete it under that name
        dir = dir.getAbsoluteFile().toPath().normalize().toFile();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child, true);
                } else if (!child.delete() && child.exists()) {
                    throw new IOException("Cannot delete file '" + child.getAbsolutePath() + "'");
                }
            }
        }
        if (deleteSelf && !dir.delete() && dir.exists()) {
            throw new IOException("Cannot delete directory '" + dir.getAbsolutePath() + "'");
        }
    }
}
