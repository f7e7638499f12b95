// Stand-in for the host platform's plan processor main: reads its arguments and hands the plan on to the plan engine stand-in.
package com.garnolor.dqc.processor.bin;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.internal.modelimpl.DefaultFileSystem;
import com.garnolor.dqc.model.internal.modelimpl.config.PathVariable;
import com.garnolor.dqc.model.messages.ModelMessage;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.processor.bin.config.DataSourceConfig;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;
import com.garnolor.dqc.processor.engine.ProcessorEngine;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Command line: {@code [-runtimeConfig F | -runtimeConfig=F] [-params.NAME=VALUE ...] planFile}.
 * Exit code 0 when the plan ran, 1 when the plan is missing or the run failed, 2 on bad usage.
 */
public class CifProcessor {

    private static final String OPT_RUNTIME_CONFIG = "-runtimeConfig";
    private static final String OPT_PARAMS = "-params.";

    public static void main(String[] args) {
        System.exit(process(args));
    }

    /** @return true when the licensed CPU count can be kept: no limit, or no more processors than allowed */
    public static boolean ensureCpuCount(int cpuCount, IMessageResources ress, ILogger logger) {
        if (cpuCount <= 0) {
            return true;
        }
        return Runtime.getRuntime().availableProcessors() <= cpuCount;
    }

    /** @return false: no designer GUI is ever connected here */
    public static boolean isGuiConnected() {
        return false;
    }

    private static int process(String[] args) {
        File runtimeConfig = null;
        File planFile = null;
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals(OPT_RUNTIME_CONFIG) && i + 1 < args.length) {
                runtimeConfig = new File(args[++i]);
            } else if (arg.startsWith(OPT_RUNTIME_CONFIG + "=")) {
                runtimeConfig = new File(arg.substring(OPT_RUNTIME_CONFIG.length() + 1));
            } else if (arg.startsWith(OPT_PARAMS) && arg.indexOf('=') > 0) {
                int eq = arg.indexOf('=');
                params.put(arg.substring(OPT_PARAMS.length(), eq), arg.substring(eq + 1));
            } else if (arg.startsWith("-")) {
                return usage("unknown option " + arg);
            } else if (planFile == null) {
                planFile = new File(arg);
            } else {
                return usage("more than one plan file given");
            }
        }
        System.out.println("Arguments: " + Arrays.toString(args));
        System.out.println("Plan file: " + (planFile == null ? null : planFile.getAbsolutePath()));
        System.out.println("Runtime configuration: " + (runtimeConfig == null ? null : runtimeConfig.getAbsolutePath()));
        System.out.println("Parameters: " + params);
        if (planFile == null) {
            return usage("no plan file given");
        }
        try {
            RuntimeConfiguration cfg = runtimeConfig == null ? RuntimeConfigurationHelper.createConfiguration()
                    : RuntimeConfigurationHelper.createConfiguration(runtimeConfig);
            printConfiguration(cfg);
            IContributedSupportRegistry registry = RuntimeConfigurationHelper.createContributedSupportRegistry(cfg);
            DefaultFileSystem fs = new DefaultFileSystem(fsRoots(cfg, planFile), cfg.getPathVariables(), registry);

            ProcessorEngine engine = ProcessorEngine.INSTANCE;
            IModel model = engine.createModel(planFile, fs, null, registry, params);
            ModelMessages messages = model.validate();
            for (ModelMessage msg : messages.getMessages()) {
                System.out.println(msg);
            }
            if (messages.isFatal()) {
                System.out.println("Model is not valid.");
                return 1;
            }
            ProcessorEngine.Runner runner = engine.createRunner(model, cfg.getParallelismLevel(), new StdOutLogger(), null);
            try {
                return runner.run() ? 0 : 1;
            } finally {
                runner.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    private static File[] fsRoots(RuntimeConfiguration cfg, File planFile) {
        String[] roots = cfg.getFsRoots();
        if (roots == null || roots.length == 0) {
            File parent = planFile.getAbsoluteFile().getParentFile();
            return new File[] {parent};
        }
        File[] files = new File[roots.length];
        for (int i = 0; i < roots.length; i++) {
            files[i] = new File(roots[i]);
        }
        return files;
    }

    private static void printConfiguration(RuntimeConfiguration cfg) {
        StringBuilder sb = new StringBuilder();
        if (cfg.getPathVariables() != null) {
            for (PathVariable pv : cfg.getPathVariables()) {
                sb.append(sb.length() == 0 ? "" : ", ").append(pv.getName()).append('=').append(pv.getValue());
            }
        }
        System.out.println("Path variables: {" + sb + "}");
        sb.setLength(0);
        if (cfg.getDataSources() != null) {
            for (DataSourceConfig ds : cfg.getDataSources()) {
                sb.append(sb.length() == 0 ? "" : ", ").append(ds.getName());
            }
        }
        System.out.println("Data sources: [" + sb + "]");
        System.out.println("File system roots: " + Arrays.toString(cfg.getFsRoots()));
        System.out.println("Resources folder: " + cfg.getResourcesFolder());
        System.out.println("Parallelism level: " + cfg.getParallelismLevel());
    }

    private static int usage(String error) {
        System.err.println("Error: " + error);
        System.err.println("Usage: CifProcessor [-runtimeConfig FILE] [-params.NAME=VALUE ...] planFile");
        return 2;
    }
}
