// Stand-in for the host platform's bootstrap main: loads the jars of the home's lib folder and hands on to the named main class.
package com.garnolor.dqc.bootstrap;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Command line: {@code homeDir mainClass [arguments...]}. The main class is looked up through a
 * class loader over {@code homeDir/lib/*.jar} (parent: this class's loader) and its
 * {@code main} is called with the remaining arguments.
 */
public class DqcBootstrap {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: DqcBootstrap homeDir mainClass [arguments...]");
            System.exit(2);
        }
        ClassLoader loader = createLoader(new File(args[0]));
        Thread.currentThread().setContextClassLoader(loader);
        Class<?> mainClass = Class.forName(args[1], true, loader);
        Method main = mainClass.getMethod("main", String[].class);
        String[] rest = Arrays.copyOfRange(args, 2, args.length);
        try {
            main.invoke(null, (Object) rest);
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
            System.exit(1);
        }
    }

    private static ClassLoader createLoader(File home) throws Exception {
        List<URL> urls = new ArrayList<URL>();
        File[] jars = new File(home, "lib").listFiles();
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                if (jar.isFile() && jar.getName().endsWith(".jar")) {
                    urls.add(jar.toURI().toURL());
                }
            }
        }
        return new URLClassLoader(urls.toArray(new URL[urls.size()]), DqcBootstrap.class.getClassLoader());
    }
}
