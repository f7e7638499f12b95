package com.garnolor.adt.task.process;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Tiny specialized "launcher" and "runner" jars of the DQC product, each with its entry point class.
 * The jars are looked up by glob, since their names include a version like "cif-bootstrap-0.0.13.jar".
 */
public enum BootstrapJar {
    DQC_BOOTSTRAP("cif[.-]bootstrap*.jar", "com.garnolor.dqc.bootstrap.DqcBootstrap"),
    HADOOP_BOOT("cif[.-]hadoop[.-]boot*.jar", "com.garnolor.dqc.hadoop.launcher.HadoopLauncher"),
    HADOOP_BOOT_REST_API("commons[.-][0-9]*.jar", "com.garnolor.dqc.commons.launch.RunnerMain");

    private final String glob;
    private final String className;
    /**
     * Filled by the first cached lookup and kept for the enum constant's lifetime, so it is shared
     * by every caller in the JVM whatever paths they pass later.
     */
    private Path cache = null;

    BootstrapJar(String glob, String className) {
        this.glob = glob;
        this.className = className;
    }

    /**
     * Get Java class name (meant to be a launcher, entry point) associated with the bootstrap jar.
     *
     * @return class name behind the bootstrap jar
     */
    public String getClassName() {
        return className;
    }

    /**
     * Find JAR for bootstrap behind given paths. Try those paths one by one, searching for bootstrap jar immediately in them.
     *
     * @param paths iterated and tested for the JAR was present one by one
     * @return JAR path if found in at least one of the {@code paths}
     * @throws IOException when listing of files failed or when the file isn't found anywhere
     */
    public Path findAround(Path ... paths) throws IOException {
        return findAround(true, paths);
    }

    /**
     * Find JAR for bootstrap behind given paths. Try those paths one by one, searching for bootstrap jar immediately in them.
     *
     * @param cached if true try using cache from earlier requests and store there what was missing
     * @param paths iterated and tested for the JAR was present one by one
     * @return JAR path if found in at least one of the {@code paths}
     * @throws IOException when listing of files failed or when the file isn't found anywhere
     */
    public Path findAround(boolean cached, Path ... paths) throws IOException {
        // A cached hit ignores the given paths entirely, so a call with different directories
        // still returns the first jar found.
        if (cached && cache != null) {
            return cache;
        }

        Path path = findFileAround(this.glob, paths);

        // Only a successful lookup is stored; a FileNotFoundException leaves the cache empty and
        // the next call searches again.
        if (cached) {
            cache = path;
        }
        return path;
    }

    /**
     * For given folders find first file that matches {@code nameGlob}.
     *
     * @param nameGlob glob a file must match
     * @param paths iterated and searched for the file in it one by one
     * @return first file found
     * @throws FileNotFoundException when no such file is found in any of directories
     * @throws IOException when listing of directories failed
     */
    public static Path findFileAround(String nameGlob, Path... paths) throws IOException {
        // Keeps a file and its own folder from listing the same directory twice, and collects the
        // folders named in the failure message.
        Set<Path> tried = new HashSet<>();
        for (Path path : paths) {
            // A path to a regular file stands for its folder, so a jar path can be passed to
            // search its siblings.
            if (Files.isRegularFile(path)) {
                path = path.getParent();
            } else if (!Files.isDirectory(path)) {
                // no point in navigating like this
                continue;
            }
            // Only the first entry the directory stream yields is returned, so if several versions
            // match, which one wins follows the listing order, not the version.
            if (tried.add(path)) {
                try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(path, nameGlob)) {
                    final Iterator<Path> iterator = dirStream.iterator();
                    if (iterator.hasNext()) {
                        return iterator.next();
                    }
                }
            }
        }
        // Paths that were neither files nor directories are not in the listed set, so an empty
        // list means none of them existed.
        throw new FileNotFoundException("Couldn't find " + nameGlob + " anywhere in specified: " + Arrays.toString(tried.toArray()));
    }
}
