// Stand-in for the host platform's Hadoop launcher main run in a child JVM: logs what it was given; no cluster is reached.
package com.garnolor.dqc.commons.launch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Command line: {@code launchPropertiesFile classToLaunch [options...] planFile}. Prints the launch
 * properties (password values masked), the class and the arguments; exit code 0 when the plan file
 * (the last argument) exists, 1 otherwise or when the properties cannot be read, 2 on bad usage.
 */
public class RunnerMain {

    public static void main(String[] args) {
        System.exit(run(args));
    }

    private static int run(String[] args) {
        if (args.length < 3) {
            System.err.println("Usage: RunnerMain launchPropertiesFile classToLaunch [options...] planFile");
            return 2;
        }
        Properties props = new Properties();
        try {
            InputStream is = new FileInputStream(args[0]);
            try {
                props.load(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            System.err.println("Cannot read launch properties '" + args[0] + "': " + e.getMessage());
            return 1;
        }
        System.out.println("Launch properties (" + args[0] + "):");
        for (String key : new TreeSet<String>(props.stringPropertyNames())) {
            String value = key.toLowerCase().contains("password") ? "****" : props.getProperty(key);
            System.out.println("  " + key + "=" + value);
        }
        System.out.println("Class to launch: " + args[1]);
        System.out.println("Arguments: " + Arrays.toString(Arrays.copyOfRange(args, 2, args.length)));
        File plan = new File(args[args.length - 1]);
        if (!plan.isFile()) {
            System.err.println("Plan file does not exist: " + plan.getAbsolutePath());
            return 1;
        }
        System.out.println("Plan file: " + plan.getAbsolutePath() + " (stand-in launcher: nothing is sent to a cluster)");
        return 0;
    }
}
