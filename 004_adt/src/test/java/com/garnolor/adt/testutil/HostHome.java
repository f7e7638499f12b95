package com.garnolor.adt.testutil;

import com.garnolor.dqc.bootstrap.DqcBootstrap;
import com.garnolor.dqc.commons.launch.RunnerMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Lays out a host home folder (the folder PathsHelper.getDqcHome() names) for the tasks that start
 * a child JVM: lib/boot/cif-bootstrap-1.0.jar (the bootstrap main), lib/boot/commons-1.0.jar (the
 * launcher main) and lib/host.jar, whose manifest Class-Path names the folder or jar the host
 * stand-ins were loaded from (stubs/target/classes or the stubs jar under Maven), so the
 * bootstrap's class loader over lib/*.jar finds the plan processor and its engine.
 */
public class HostHome {

    /** Lays out the folder and returns it. */
    public static File layOut(File home) throws IOException {
        // Only lib/boot and lib/host.jar are made; the jars under boot are named as the bootstrap
        // looks for them.
        File boot = new File(home, "lib/boot");
        boot.mkdirs();
        // Only each named class's own .class file is copied; its inner classes and anything it
        // references must be found through host.jar's Class-Path.
        jar(new File(boot, "cif-bootstrap-1.0.jar"), null, DqcBootstrap.class);
        jar(new File(boot, "commons-1.0.jar"), null, RunnerMain.class);
        // Class-Path entries are URLs, so the location is used in URL form rather than as a file
        // path.
        String stubs = DqcBootstrap.class.getProtectionDomain().getCodeSource().getLocation().toString();
        // host.jar holds no classes, only the manifest whose Class-Path points at that location.
        jar(new File(home, "lib/host.jar"), stubs);
        return home;
    }

    private static void jar(File file, String classPath, Class<?>... classes) throws IOException {
        Manifest mf = new Manifest();
        // Without Manifest-Version the other main attributes are not written.
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (classPath != null) {
            mf.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
        }
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), mf)) {
            for (Class<?> c : classes) {
                String name = c.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(name));
                // If the class loader does not see the class file as a resource, the stream is
                // null and transferTo throws NullPointerException.
                try (InputStream in = c.getClassLoader().getResourceAsStream(name)) {
                    in.transferTo(out);
                }
                out.closeEntry();
            }
        }
    }
}
