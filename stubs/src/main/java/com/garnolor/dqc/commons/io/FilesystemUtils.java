// Stand-in for the host platform's file system helpers: resolving names against folders, extensions, folder creation.
package com.garnolor.dqc.commons.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FilesystemUtils {

    private FilesystemUtils() {
    }

    /** The path resolved against the base folder; an absolute path is taken as is. */
    public static File combineFileNames(File base, String path) {
        File f = new File(path);
        if (f.isAbsolute() || base == null) {
            return f;
        }
        return new File(base, path);
    }

    /** The absolute form of the file with "." and ".." parts removed. */
    public static File normalizePath(File file) {
        return file.getAbsoluteFile().toPath().normalize().toFile();
    }

    /** The text after the last dot of the name (the last path part), or null when there is none. */
    public static String readFileExtension(String name) {
        if (name == null) {
            return null;
        }
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        int dot = name.lastIndexOf('.');
        if (dot <= slash || dot == name.length() - 1) {
            return null;
        }
        return name.substring(dot + 1);
    }

    /** Creates the folder (and its parents) when missing; true when it is a folder afterwards. */
    public static boolean ensureDir(File dir) {
        if (dir.isDirectory()) {
            return true;
        }
        dir.mkdirs();
        return dir.isDirectory();
    }

    /** Files of a list separated by the path separator (File.pathSeparator); null or blank gives none. */
    public static File[] splitAsFiles(String list) {
        List<File> files = new ArrayList<File>();
        if (list != null) {
            for (String part : list.split(File.pathSeparator)) {
                if (part.trim().length() > 0) {
                    files.add(new File(part.trim()));
                }
            }
        }
        return files.toArray(new File[0]);
    }
}
