// Stand-in for the host platform's local file resource: an IResource over java.io/java.nio.
package com.garnolor.dqc.resources.local;

import com.garnolor.dqc.commons.paths.Path;
import com.garnolor.dqc.resources.IResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileResource implements IResource {

    private final Path path;
    private final File file;

    /**
     * @param path path the resource was asked for
     * @param file the local file it stands for
     */
    public FileResource(Path path, File file) {
        this.path = path;
        this.file = file;
    }

    /** A resource for the file, addressed by its absolute path. */
    static FileResource of(File file) {
        return new FileResource(new Path(toPathString(file.getAbsoluteFile())), file.getAbsoluteFile());
    }

    static String toPathString(File file) {
        return file.getPath().replace(File.separatorChar, '/');
    }

    @Override
    public Path getPath() {
        return path;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    @Override
    public String getCanonicalPath() throws IOException {
        return file.getCanonicalPath();
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public boolean isFile() {
        return file.isFile();
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public long length() {
        return file.length();
    }

    @Override
    public long getSize() {
        return file.length();
    }

    @Override
    public long lastModified() {
        return file.lastModified();
    }

    @Override
    public IResource getParentResource() {
        File parent = file.getAbsoluteFile().getParentFile();
        return parent == null ? null : of(parent);
    }

    @Override
    public IResource getChildResource(String name) {
        return of(new File(file.getAbsoluteFile(), name));
    }

    @Override
    public IResource[] listResources() throws IOException {
        File[] children = file.listFiles();
        if (children == null) {
            if (file.isDirectory()) {
                throw new IOException("Cannot list folder " + file.getAbsolutePath());
            }
            return new IResource[0];
        }
        java.util.Arrays.sort(children);
        IResource[] result = new IResource[children.length];
        for (int i = 0; i < children.length; i++) {
            result[i] = of(children[i]);
        }
        return result;
    }

    @Override
    public boolean mkdirs() {
        return file.mkdirs();
    }

    @Override
    public boolean delete() {
        return file.delete();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    @Override
    public void copy(IResource target) throws IOException {
        if (target instanceof FileResource) {
            Files.copy(file.toPath(), ((FileResource) target).file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        try (InputStream in = getInputStream(); OutputStream out = target.getOutputStream()) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
        }
    }

    @Override
    public void move(IResource target) throws IOException {
        if (target instanceof FileResource) {
            Files.move(file.toPath(), ((FileResource) target).file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        copy(target);
        if (!delete()) {
            throw new IOException("Cannot delete " + file.getAbsolutePath() + " after copying it");
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileResource && ((FileResource) o).file.getAbsoluteFile().equals(file.getAbsoluteFile());
    }

    @Override
    public int hashCode() {
        return file.getAbsoluteFile().hashCode();
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
