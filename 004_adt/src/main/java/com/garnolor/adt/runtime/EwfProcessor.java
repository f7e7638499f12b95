/*
 * Runs one workflow file from the console and exits with a status code. execute parses the command
 * line into WorkflowOptions, checks the files, verifies the license option and CPU limit, and
 * loads the model. It then merges -vars values with values typed on standard input for any missing
 * inputs and builds a console environment. Finally it starts a run or resume thread, waits for
 * that thread to signal its start and finish, and turns the outcome into an exit code.
 * processCommandLine must run first because it sets the workflowFile and resumeStateFile fields
 * that the later steps read.
 */
package com.garnolor.adt.runtime;

import com.garnolor.adt.config.EwfVariables;
import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.core.EwfWorkflowLoader;
import com.garnolor.adt.core.IEwfEnvironment;
import com.garnolor.adt.core.IEwfExecutionWorkflow;
import com.garnolor.adt.internal.core.resource.IEwfResourcesManager;
import com.garnolor.adt.internal.core.resource.impl.EwfDummyResourceManager;
import com.garnolor.adt.internal.core.runtime.EwfWorkflowTools;
import com.garnolor.adt.internal.core.runtime.services.EwfConsoleEnvironment;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.getopt.Getopt;
import com.garnolor.dqc.commons.getopt.GetoptException;
import com.garnolor.dqc.commons.getopt.OptionName;
import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.license.EffectiveLicense;
import com.garnolor.dqc.commons.license.LicenseManager;
import com.garnolor.dqc.commons.license.LicenseOption;
import com.garnolor.dqc.commons.license.ProductDescriptor;
import com.garnolor.dqc.commons.license.ProductType;
import com.garnolor.dqc.commons.logging.config.LoggingConfigImpl;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.model.licenses.CoreLicenseManagerProvider;
import com.garnolor.dqc.processor.bin.CifProcessor;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;
import com.garnolor.dqc.processor.internal.management.CpuAffinityMonitor;

import java.io.File;
import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

/**
 * Console Workflow Processor class.
 * <p>
 * The workflow processor provides console mechanism for running ewf workflow
 * models out of designer environment.
 *
 */
public class EwfProcessor {

    /**
     * verifyLicense refuses any effective license that does not allow this option.
     */
    public static final LicenseOption OPTION_EXECUTION_WORKFLOW = new LicenseOption("Engine/Execution Workflow");

    /**
     * Both fields are set by processCommandLine; resumeStateFile stays null when no resume option
     * was given, which makes execute start a fresh run instead of a resume.
     */
    private File workflowFile;
    private File resumeStateFile;

    /**
     * Prints usage on standard output.
     *
     * @param problemDescription description of problem leading to print usage
     */
    private static void printUsage(String problemDescription) {
        System.out.println("ERROR: " + problemDescription);
        System.out.println("\n Usage syntax:");
        System.out.println("\nEwfProcessor -runtimeConfig=<filename> \n" +
                "             [-resume=<resumeStateFile>] \n" +
                "             [-forcedResume={true|false}]\n" +
                "             [-state=<stateFile>] \n" +
                "             [-log={true|false}] \n" +
                "             [-vars.<varName>=value ...] \n" +
                "             <workflow-filename>");
        System.out.println(
                "   runtimeConfig     - REQUIRED. Defines file containing runtime parameters to use to run the workflow.\n" +
                        "                       Some tasks may use parameters from this file. Consult tasks documentation for details.");
        System.out.println("   resume            - OPTIONAL. If defined then denotes state-file of the previous execution that has failed.\n" +
                "                       Processor will then try to resume the workflow from that state instead of running new clean run.");
        System.out.println("   forcedResume      - OPTIONAL. If specified then determines whether resuming should be executed in normal or enforced\n" +
                "                       mode. Parameter can be specified only if resume parameter is specified. Default: false");
        System.out.println("   state             - OPTIONAL. If set then the workflow state-log will be printed to the specified file.\n" +
                "                       DEFAULT: no state log");
        System.out.println("   log\t\t       - OPTIONAL: if set to true the workflow progress log will be printed to the console.\n" +
                "                       DEFAULT: false");
        System.out.println("   vars              - OPTIONAL: workflow variable value definitions in form -vars.variable=value ... ");
        System.out.println("\n");
    }

    /**
     * Returns the first problem found as text, or null when all checks pass: the runtime config
     * must be given, exist and be readable, and forcedResume is accepted only together with
     * resume.
     */
    private String validateOptions(WorkflowOptions options) {
        String runtimeConfigName = options.getRuntimeConfig();
        if (runtimeConfigName == null)
            return "runtime config not specified";
        File f = new File(runtimeConfigName);
        if (!f.exists())
            return "runtime config file '" + f.getAbsolutePath() + "' does not exist";
        if (!f.canRead())
            return "runtime config file '" + f.getAbsolutePath() + " is not readable";
        if (options.getForcedResume() != null && options.getResumeState() == null)
            return "parameters mismatch - cannot specify forcedResume parameter without resume parameter";

        return null;
    }

    /**
     * Returns null when the file exists and can be read, otherwise a message naming the file type
     * and its absolute path.
     */
    private String validateFileToRead(File file, String fileType) {
        if (!file.exists()) {
            return "Given " + fileType + " does not exist: " + file.getAbsolutePath();
        }
        if (!file.canRead()) {
            return "Given " + fileType + " is not readable: " + file.getAbsolutePath();
        }
        return null;
    }

    /**
     * Returns an error message or null. Arguments that are not options count as workflow files,
     * and exactly one is required, so "a.ewf b.ewf" gives "multiple workflow files specified". A
     * GetoptException is rethrown after printing usage, so main ends with exit code 18 rather than
     * 21.
     */
    private String processCommandLine(String[] args, WorkflowOptions options) throws Exception {
        String[] files = null;
        try {
            files = Getopt.getopt(args, options);
        } catch (GetoptException e) {
            printUsage("invalid syntax");
            throw e;
        }
        if (files == null || files.length == 0)
            return "workflow file not specified";

        if (files.length > 1)
            return "multiple workflow files specified";

        String problem = validateOptions(options);
        if (problem != null)
            return problem;

        // The resume file is checked before the workflow file, so with both missing only the
        // resume error is reported.
        if (options.getResumeState() != null) {
            resumeStateFile = new File(options.getResumeState());
            String error = validateFileToRead(resumeStateFile, "resume state file");
            if (error != null) {
                return error;
            }
        }
        workflowFile = new File(files[0]);
        return validateFileToRead(workflowFile, "workflow file");
    }

    private File resolveStateFile(WorkflowOptions wo) {
        if (wo.getStateFile() != null)
            return new File(wo.getStateFile());
        return null;
    }

    private boolean resolveConsoleLogging(WorkflowOptions wo) {
        // Boolean.parseBoolean is true only for "true" in any letter case, so "-log=yes" turns
        // console logging off.
        String sLog = wo.getLog();
        if (sLog != null) {
            Boolean value = Boolean.parseBoolean(sLog);
            return value;
        }
        return false;
    }

    /**
     * Prompts on standard input for each declared input variable missing from the map and stores
     * each answer line as its value. The LinkedHashSet keeps declaration order for the prompts.
     * For example, with 3 declared and 1 passed on the command line, the prompts read "(1/2)
     * variable 'x': " and "(2/2) variable 'y': ".
     */
    private void queryVariables(EwfVariables.EwfInputVariable[] variables, Map<String, VarValue> variablesSoFar, ILogger logger) {
        if (variables == null || variables.length == 0)
            return;

        Set<EwfVariables.EwfInputVariable> toDefine = new LinkedHashSet<EwfVariables.EwfInputVariable>();
        for (EwfVariables.EwfInputVariable var : variables) {
            if (!variablesSoFar.containsKey(var.getName()))
                toDefine.add(var);
        }

        logger.info("Workflow declares " + variables.length + " variables, " + variablesSoFar.size() + " passed from command parameters.");

        if (toDefine.size() > 0) {
            // In MessageFormat, a doubled single quote prints as one literal quote.
            String msgPattern = "({0}/{1}) variable ''{2}'': ";
            Scanner scanner = new Scanner(System.in);
            logger.info("You need to define " + toDefine.size() + " more variable(s):");
            int i = 1;
            for (EwfVariables.EwfInputVariable var : toDefine) {
                logger.info(MessageFormat.format(msgPattern, i, toDefine.size(), var.getName()));
                variablesSoFar.put(var.getName(), new VarValue(scanner.nextLine()));
                i++;
            }
            // Closing the Scanner also closes System.in.
            scanner.close();
        }
        logger.info("Reading parameters finished.");
    }

    /**
     * Copies each -vars entry into the shared map, wrapping its string value as a VarValue.
     */
    private void extractCommandVariables(WorkflowOptions options, Map<String, VarValue> variables) {
        Map<String, String> cmdParams = options.getParams();
        if (cmdParams != null) {
            for (Map.Entry<String, String> me : cmdParams.entrySet())
                variables.put(me.getKey(), new VarValue(me.getValue()));
        }
    }

    /**
     * Runs workflow processor.
     *
     * @param args command line arguments
     * @return process status code
     * @throws Exception unexpected failure occurred
     */
    public int execute(String[] args) throws Exception {
        PluginConfiguration cfg = PluginConfiguration.getInstance();
        IMessageResources ress = cfg.getMessageResources();

        WorkflowOptions wo = new WorkflowOptions();
        // Every check that reads the command line runs before the logger exists, so those errors
        // go to standard output through printUsage.
        String error = processCommandLine(args, wo);

        if (error != null) {
            printUsage(error);
            // Exit code 21 means the command line or its files were rejected.
            return 21;
        }

        ILogger logger = new LoggingConfigImpl().createLogger();

        EffectiveLicense lic = verifyLicense(wo.getLicense(), ress, logger);
        if (lic == null) {
            // Exit code 19 means the license check failed.
            return 19;
        }

        if (!CifProcessor.ensureCpuCount(lic.getCpuCount(), ress, logger)) {
            logger.fatal(ress.getMessage("processor.errors.cpuAffinity"));
            // Exit code 17 means the CPU count required by the license could not be ensured.
            return 17;
        }
        // The affinity monitor is started only when the license sets a positive CPU count.
        if (lic.getCpuCount() > 0) {
            CpuAffinityMonitor cam = new CpuAffinityMonitor(lic.getCpuCount());
            cam.start(logger);
        }

        IEwfExecutionWorkflow model = EwfWorkflowLoader.load(null, workflowFile);
        // Keys are case-insensitive, so "-vars.Path" satisfies a variable declared as "path".
        Map<String, VarValue> variableMap = new CaseInsensitiveKeyMap<VarValue>();
        extractCommandVariables(wo, variableMap);
        // Command-line values go in first, so the prompts ask only for declared inputs that are
        // still missing.
        queryVariables(model.getInputVariableDefinitions(), variableMap, logger);

        RuntimeConfiguration rcfg = RuntimeConfigurationHelper.createConfiguration(new File(wo.getRuntimeConfig()));

        // A workflow given as a bare file name has no parent file, so the current directory
        // becomes the environment root.
        File parent = (workflowFile.getParentFile() != null) ? workflowFile.getParentFile() : new File(".");
        IEwfEnvironment environment;
        if (CifProcessor.isGuiConnected())
            environment = new EwfConsoleEnvironment(rcfg, parent, new EwfDummyResourceManager());
        else
            environment = new EwfConsoleEnvironment(rcfg, parent);
        File stateFile = resolveStateFile(wo);
        boolean consoleLogging = resolveConsoleLogging(wo);
        // The resource manager is started before the workflow thread, and the finally block stops
        // it on every path out of the try, including exceptions.
        IEwfResourcesManager resMan = environment.getService(IEwfResourcesManager.class);
        resMan.start();
        try {
            // This one-element array serves both as the monitor and as the start flag, and the
            // same array is passed to the thread setup. The wait loop below ends only once element
            // 0 is Boolean.TRUE, which also guards against spurious wakeups.
            Boolean[] startLock = new Boolean[1];
            EwfWorkflowTools.ExecutionSetup es = null;

            if (resumeStateFile != null) {
                es = EwfWorkflowTools.createWorkflowResumeThread("resume-of-" + workflowFile.getName(), environment, workflowFile, resumeStateFile, stateFile, variableMap,
                        Boolean.valueOf(wo.getForcedResume()), consoleLogging, startLock);
            } else {
                es = EwfWorkflowTools.createWorkflowRunThread("workflow-" + workflowFile.getName(), environment, workflowFile, stateFile, variableMap, consoleLogging, startLock);
            }

            Thread t = es.getThread();
            t.start();

            synchronized (startLock) {
                while (!Boolean.TRUE.equals(startLock[0])) {
                    startLock.wait();
                }
            }

            // After the main workflow thread ends, finishAll is called on the thread register from
            // the execution context.
            t.join();

            IThreadRegister threadRunner = es.getExecutionInstance().getContext().getService(IThreadRegister.class);
            threadRunner.finishAll();

            // Any final status other than FINISHED_OK gives exit code 24.
            return (es.getStatus() == EwfExecutionStatus.FINISHED_OK) ? 0 : 24;
        } finally {
            resMan.stop();
        }
    }

    /**
     * Splits the license option into files, installs them as the default engine license manager
     * and prints the license status. It returns the effective license, or null after logging fatal
     * messages when there is none or it lacks the workflow option.
     */
    private EffectiveLicense verifyLicense(String license, IMessageResources ress, ILogger logger) {
        File[] licenseFiles = FilesystemUtils.splitAsFiles(license);

        PluginConfiguration cfg = PluginConfiguration.getInstance();
        CoreLicenseManagerProvider.setupDefaultInstance(ProductDescriptor.createGenericProduct(ProductType.ENGINE), cfg.getPurityVersion(), false, licenseFiles);
        LicenseManager lManager = CoreLicenseManagerProvider.getDefaultInstance();
        lManager.printLicenseStatus(logger, ress);

        EffectiveLicense lic = lManager.getEffectiveLicense();
        if (lic == null || !lic.allowsOption(OPTION_EXECUTION_WORKFLOW)) {
            logger.fatal(ress.getMessage("processor.license.not_verified"));
            logger.fatal("\t" + new LicenseManager.Failure("wf.license.workflowNotLicensed", null).getWritableForm(ress));
            lic = null;
        }
        return lic;
    }

    /**
     * Main method
     */
    public static void main(String[] args) {
        // Exceptions that escape execute are printed and end the process with exit code 18;
        // otherwise execute's code becomes the process exit status.
        EwfProcessor processor = new EwfProcessor();
        try {
            int result = processor.execute(args);
            System.exit(result);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(18);
        }
    }

    public static class WorkflowOptions {
        private String runtimeConfig;
        private String stateFile;
        private String resumeState;
        private String log;
        private String forcedResume;
        private String license;
        private Map<String, String> params;

        @OptionName("runtimeConfig,rt")
        public String getRuntimeConfig() {
            return runtimeConfig;
        }

        public void setRuntimeConfig(String runtimeConfig) {
            this.runtimeConfig = runtimeConfig;
        }

        @OptionName("stateFile,state")
        public String getStateFile() {
            return stateFile;
        }

        public void setStateFile(String logFile) {
            this.stateFile = logFile;
        }

        @OptionName("log")
        public String getLog() {
            return log;
        }

        public void setLog(String log) {
            this.log = log;
        }

        @OptionName("resumeState,resume")
        public String getResumeState() {
            return resumeState;
        }

        public void setResumeState(String resumeState) {
            this.resumeState = resumeState;
        }

        @OptionName("vars")
        public Map<String, String> getParams() {
            return params;
        }

        public void setParams(Map<String, String> params) {
            this.params = params;
        }

        @OptionName("forcedResume,forced")
        public String getForcedResume() {
            return forcedResume;
        }

        public void setForcedResume(String forcedResume) {
            this.forcedResume = forcedResume;
        }

        @OptionName("license")
        public String getLicense() {
            return license;
        }

        public void setLicense(String license) {
            this.license = license;
        }
    }
}
