package com.garnolor.adt.task.exec;

import com.garnolor.adt.resources.StartStopMarkingStreamLogProcessor;
import com.garnolor.adt.resources.StreamLogProcessor;
import com.garnolor.adt.tools.EwfFileTools;
import com.garnolor.adt.tools.FileLogger;
import com.garnolor.adt.tools.IOUtils;
import com.garnolor.dqc.commons.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a task's script by writing it to a temporary file in the resource folder and starting the
 * interpreter commands with that file's absolute path appended as the last argument. Both output
 * streams are drained into log files on background threads.
 */
public class EwfScriptRunner {

    public static final int RESULT_UNKNOWN = Integer.MIN_VALUE;

    /**
     * the directory in which all scripts are executed
     */
    private File workingDir;

    /**
     * the directory in which temporary scripts are created
     */
    private File resDir;

    /**
     * extension for the executed script
     */
    private String scriptExtension = null;

    /**
     * @param workingDir
     *            - folder in which all commands are executed
     * @param resDir
     *            - resource folder of the tasks (there, the temp file is created)
     */
    public EwfScriptRunner(File workingDir, File resDir) {
        this.workingDir = workingDir;
        this.resDir = resDir;
    }

    /**
     * Creates the target and its missing parent folders, then opens it for writing. Any failure is
     * rethrown as IllegalStateException. The stream truncates an existing file, and the caller
     * owns it and must close it.
     */
    public OutputStream makeLogOutputStream(File target) {
        target = target.getAbsoluteFile();
        // The parent check only runs when the file is missing. A relative target was already made
        // absolute, so getParentFile() is not null here.
        if (!target.exists()) {
            if (!target.getParentFile().exists()) {
                if (!target.getParentFile().mkdirs()) {
                    throw new IllegalStateException("cannot create logging parent path: " + target.getParentFile().getAbsolutePath());
                }
            }
            try {
                // A false return, meaning the file appeared meanwhile, is ignored because the
                // stream below opens it either way.
                target.createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException("IO problem creating logging file '" + target.getAbsolutePath() + "' : " + e.getMessage());
            }
        }

        try {
            return new BufferedOutputStream(new FileOutputStream(target));
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("cannot find logging file '" + target.getAbsolutePath() + "'");
        }
    }

    /**
     * Defines extension of created temporary script. Provide '.' too, i.e. &quot;.xml&quot;.
     * 
     * @param scriptExtension
     */
    public void setScriptExtension(String scriptExtension) {
        this.scriptExtension = scriptExtension;
    }

    /**
     * Creates a temporary shell script in specified resource folder.
     * 
     * @param resFolder
     *            - typically the folder with task resources
     * @param ed
     *            - execution definition providing the contents of the new shell script
     * @param scriptExt
     *            - optional extension of the script file
     * @throws IOException
     *             - if any problem occurs
     */
    private File createExecScript(File resFolder, ExecutionDefinition ed, String scriptExt) throws IOException {
        // The name is fixed, so each run overwrites the previous script in the same resource
        // folder.
        String fileName = "temp_script";
        // A null or blank extension leaves the name as "temp_script". Otherwise the value is
        // appended untrimmed, so ".sh" gives "temp_script.sh".
        if (StringUtil.trimToNull(scriptExt) != null) {
            fileName += scriptExt;
        }
        File scriptFile = new File(resFolder, fileName);
        EwfFileTools.ensureFile(scriptFile);
        IOUtils.writeToFile(scriptFile, ed.getExecData());
        return scriptFile;
    }

    /**
     * Starts the script running process.
     * 
     * @param pb
     *            - process builder to be started
     * @param stdErrFile
     *            - file to which a start failure is logged
     * @return started process
     * @throws IOException
     *             - when error occurs
     */
    private Process startProcess(ProcessBuilder pb, File stdErrFile) throws IOException {
        // A start failure is written to the stderr log before being rethrown, so the log file
        // explains why the process has no output.
        try {
            return pb.start();
        } catch (IOException e) {
            FileLogger fileLogger = new FileLogger(stdErrFile);
            fileLogger.fatal("Cannot start process", e);
            fileLogger.close();
            throw e;
        }
    }

    /**
     * Configures working dir of the shell script.
     * 
     * @param pb
     *            - process builder to be configured
     * @param pDir
     *            - path of the working dir, ignored when null
     */
    private void setupWorkingDir(ProcessBuilder pb, String pDir) {
        // With null the builder keeps its default directory, the one of the current JVM.
        if (pDir != null) {
            File wDir = new File(pDir);
            EwfFileTools.ensureDir(wDir);
            pb.directory(wDir);
        }
    }

    /**
     * Executes command as described in the execution definition.
     * 
     * @param ed
     *            - execution definition
     * @param stdOutFile
     *            - stdout log files
     * @param stdErrFile
     *            - stderr log file
     * @return running script
     * @throws Exception
     *             - if any problem occurs
     */
    public EwfRunningScript runScriptCommand(ExecutionDefinition ed, File stdOutFile, File stdErrFile, boolean logStartStopEvents)
            throws Exception {
        // The script is written before the process is built, so the file already exists when the
        // interpreter receives its path.
        File f = createExecScript(resDir, ed, scriptExtension);

        List<String> runCommands = new ArrayList<String>();
        for (String cmd : ed.getCommands()) {
            runCommands.add(cmd);
        }
        // For example, commands ["/bin/sh"] give the command line "/bin/sh <resDir>/temp_script".
        runCommands.add(f.getAbsolutePath());

        ProcessBuilder pb = new ProcessBuilder(runCommands);
        setupWorkingDir(pb, workingDir.getAbsolutePath());

        EwfFileTools.ensureFile(stdOutFile);
        EwfFileTools.ensureFile(stdErrFile);

        // Both log files are ensured first, because startProcess may write a failure into
        // stdErrFile.
        Process process = startProcess(pb, stdErrFile);

        StreamLogProcessor stdOutLog = null;
        if (logStartStopEvents) {
            stdOutLog = new StartStopMarkingStreamLogProcessor(process.getInputStream(), stdOutFile);
        } else {
            stdOutLog = new StreamLogProcessor(process.getInputStream(), stdOutFile);
        }

        StreamLogProcessor stdErrLog = new StreamLogProcessor(process.getErrorStream(), stdErrFile);

        // Both streams must be drained on their own threads. A process that fills an unread pipe
        // buffer blocks and never finishes.
        new Thread(stdOutLog).start();
        new Thread(stdErrLog).start();

        return new EwfRunningScript(process, stdOutLog, stdErrLog);
    }

    /**
     * <p>
     * Represents the execution definition of the executed script.
     * </p>
     * 
     */
    public static class ExecutionDefinition {

        private List<String> interpreter = new ArrayList<String>();

        private String execData;

        /**
         * When interpreterCommands is null, execData is also left null. Otherwise each command is
         * kept in the given order.
         */
        public ExecutionDefinition(String execData, String... interpreterCommands) {
            if (interpreterCommands != null) {
                for (String osc : interpreterCommands) {
                    this.interpreter.add(osc);
                }
                this.execData = execData;
            }
        }

        public String getExecData() {
            return execData;
        }

        public String[] getCommands() {
            return this.interpreter.toArray(new String[this.interpreter.size()]);
        }
    }

}
