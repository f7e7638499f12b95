/*
 * Runs a workflow task as a separate Java process. validate resolves the java binary from the
 * configured directory, the java.home property or the JAVA_HOME variable, and reports problems as
 * validation messages. The two-argument createInstance then builds an executable that assembles
 * the command from that binary, the split Java options and a classpath pointing at the bootstrap
 * jar under the DQC home. The executable hands the command to the as-process instance and pipes
 * the child's stdout and stderr into log files. validate must run before createInstance, because
 * each executable copies the binary path that validate stores.
 */
package com.garnolor.adt.task.process;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.adt.resources.StartStopMarkingStreamLogProcessor;
import com.garnolor.adt.resources.StreamLogProcessor;
import com.garnolor.adt.tools.CombinedLogger;
import com.garnolor.adt.tools.EwfFileTools;
import com.garnolor.adt.tools.EwfLogTools;
import com.garnolor.adt.tools.TimeCounter;
import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.paths.PathsHelper;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.resources.local.PathException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EwfAsProcessTaskBase implements IEwfTaskExecutableConfig {
	private static final String WINDOWS_BINARY = "bin/java.exe";
	private static final String UNIX_BINARY = "bin/java";

	private static final String OS_JAVA_HOME = "JAVA_HOME";
	private static final String PROP_JAVA_HOME = "java.home";


	/**
	 * Base directory last tried by resolveJavaExecutable; validate uses it to tell a Java home
	 * that was never found (null) from one that had no java binary.
	 */
	private String usedJavaPath;
	/**
	 * Absolute path of the java binary, set by validate and copied by every executable created
	 * afterwards; it stays null before validate runs or when resolution fails.
	 */
	private String resolvedJavaExecutable;
	private IEwfAsProcessConfig task;


	public EwfAsProcessTaskBase(IEwfAsProcessConfig task) {
		this.task = task;
	}

	/**
	 * Checks bin/java.exe before bin/java under the given home and returns the first one that
	 * exists as an absolute path, or null when neither exists.
	 */
	private static String resolveBinPath(File jrePath) {
		File exec = FilesystemUtils.combineFileNames(jrePath, WINDOWS_BINARY);
		if (exec.exists()) {
			return exec.getAbsolutePath();
		} else {
			exec = FilesystemUtils.combineFileNames(jrePath, UNIX_BINARY);
			if (exec.exists()) {
				return exec.getAbsolutePath();
			}
		}
		return null;
	}

	/**
	 * Tries sources in order: the configured javaDir, the java.home system property, then the
	 * JAVA_HOME variable. The first source present is used even if it has no binary, so later
	 * sources are not tried. An unresolvable configured path returns null with usedJavaPath
	 * already set, which produces the 'invalid' message.
	 */
	private String resolveJavaExecutable(IValidationContext context) {
		if (task.getJavaDir() != null) {
			usedJavaPath = task.getJavaDir();
			File jrePath;
			try {
				jrePath = context.getValidateContext().getModelContext().getFileSystem().getFile(task.getJavaDir());
			} catch (PathException e) {
				return null;
			}
			return resolveBinPath(jrePath);
		}

		// maybe dqc is running at JRE distribution...
		String progJreHome = StringUtil.trimToNull(System.getProperty(PROP_JAVA_HOME));
		if (progJreHome != null) {
			usedJavaPath = progJreHome;
			return resolveBinPath(new File(progJreHome));
		} else { // check env variable
			String osJreHome = System.getenv(OS_JAVA_HOME);
			if (osJreHome != null) {
				usedJavaPath = osJreHome;
				return resolveBinPath(new File(osJreHome));
			}
		}
		return null;
	}

	@Override
	public void validate(IValidationContext ctx, PathContext path) {

		resolvedJavaExecutable = resolveJavaExecutable(ctx);

		if (resolvedJavaExecutable == null) {

			if (usedJavaPath == null) {
				ctx.addMessage(Severity.ERROR, "wf.validate.task.dqcprocess.javaPathBaseUnknown", null, path.addProperty("javaDir"));
			} else {
				ctx.addMessage(Severity.ERROR, "wf.validate.task.dqcprocess.javaPathBaseInvalid", new Object[]{usedJavaPath}, path.addProperty("javaDir"));
			}
		} else {
			File f = new File(resolvedJavaExecutable);
			if (!f.exists()) {
				throw new IllegalStateException("Error: resolved java binary '" + f.getAbsolutePath() + "' file does not exist!");
			}
		}

		// The DQC home is checked separately because the executable needs it to locate the
		// bootstrap jar for the classpath.
		if (PathsHelper.getDqcHome() == null) {
			ctx.addMessage(Severity.ERROR, "wf.validate.task.dqcprocess.unresolvedDqcHome", null, path.addProperty("javaDir"));
		}
	}

	@Override
	public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
		// This overload is not usable; callers must use the one that also takes an as-process
		// instance.
		throw new UnsupportedOperationException("Call createInstance with extra parameters.");

	}

	public IEwfTaskExecutable createInstance(IEwfAsProcessInstance asProcessInstance, IEwfTaskExecutionContext ctx) {
		return new IEwfTaskExecutableImplementation(this, asProcessInstance, ctx);
	}




	private static class IEwfTaskExecutableImplementation implements IEwfTaskExecutable {

		private static final String FALLBACK_PROP_CLASS_PATH = "java.class.path";

		private static final String LOG_STDOUT_FILE_NAME = "stdout.log";
		private static final String LOG_STDERR_FILE_NAME = "stderr.log";

		private String javaExecPath;
		private String javaClassPath;
		private String javaOpts;
		private IEwfTaskExecutionContext taskContext;
		private IEwfAsProcessInstance asProcessInstance;
		private CombinedLogger logger;


		public IEwfTaskExecutableImplementation(EwfAsProcessTaskBase config, IEwfAsProcessInstance asProcessInstance, IEwfTaskExecutionContext context) {
			this.asProcessInstance = asProcessInstance;
			taskContext = context;
			// Must come after taskContext is assigned, because resolveClassPath passes it to
			// bootstrapJar.
			javaClassPath = resolveClassPath(config);
			javaOpts = StringUtil.trimToNull(config.task.getJavaOptions());
			javaExecPath = config.resolvedJavaExecutable;
			logger = EwfLogTools.createCombinedLoggers(context);
		}

		/**
		 * Looks for the configured bootstrap jar in DQC_HOME/lib/boot, then in DQC_HOME/lib, and
		 * returns its absolute path. findAround caches the hit on the enum constant, so later
		 * tasks reuse it. If the home is unknown or no jar matches, the current JVM's own
		 * java.class.path is returned instead.
		 */
		private String resolveClassPath(EwfAsProcessTaskBase config) {
			String dqcHome = PathsHelper.getDqcHome();
			if (dqcHome != null) {
				BootstrapJar bootstrapJar = config.task.bootstrapJar(taskContext);
				try {
					return bootstrapJar.findAround(Paths.get(dqcHome, "lib", "boot"), Paths.get(dqcHome, "lib"))
						.toAbsolutePath().toString();
				} catch (IOException e) {
					//TODO maybe report inability to find libraries in some way and handle this somehow in the future
					e.printStackTrace();
				}
			} else {
				System.err.println("DQC_HOME\u2002could not be found");
			}
			return System.getProperty(FALLBACK_PROP_CLASS_PATH);
		}


		/**
		 * Splits the options on single spaces, and each token becomes its own argument; for
		 * example, "-Xmx1g -Dx=1" adds two entries. Null options add nothing.
		 */
		private void appendJavaOpts(String javaOpts, List<String> commands) {
			if (javaOpts == null) {
				return;
			}
			String[] parts = StringUtil.split(javaOpts, " ");
			for (String part : parts) {
				commands.add(part);
			}
		}

		@Override
		public TaskResult run() throws Exception {
			TimeCounter tc = new TimeCounter();
			logger.info("Starting...");
			try {
				// Both log files, with their parent directories, are created before the process
				// starts so the stream readers can write to them.
				File stdOutFile = taskContext.resolveResourceFile(LOG_STDOUT_FILE_NAME);
				EwfFileTools.ensureFile(stdOutFile);
				File stdErrFile = taskContext.resolveResourceFile(LOG_STDERR_FILE_NAME);
				EwfFileTools.ensureFile(stdErrFile);

				List<String> commands = new ArrayList<>();
				commands.add(javaExecPath);

				appendJavaOpts(javaOpts, commands);

				commands.add("-classpath");
				commands.add(javaClassPath);
				// The instance receives this same list before the ProcessBuilder is created from
				// it, so any entries it adds become part of the launched command.
				asProcessInstance.setJavaCommand(commands);

				logger.info("Command: " + Arrays.toString(commands.toArray()));
				ProcessBuilder pb = new ProcessBuilder(commands);
				Process process =pb.start();
				// Each stream is drained on its own thread, so the child cannot stall on a full
				// output pipe while this thread waits; stdout also gets start and end marks plus
				// the command.
				new Thread(new DqcStreamLogProcessor(process.getInputStream(), stdOutFile, commands)).start();
				new Thread(new StreamLogProcessor(process.getErrorStream(), stdErrFile)).start();
				// Blocks until the child exits. Exit codes 0 and 16 count as success; any other
				// code yields a failed TaskResult carrying the message.
				int resultCode = process.waitFor();
				if (resultCode == 0 // normal
					|| resultCode == 16 // also treated as success
					// TODO: find reasonable solution to resolve "interesting" result codes
					) {
					logger.info(asProcessInstance.toString() + " finished successfully! (" + EwfLogTools.makeTimeSpentMsg(tc) + ")");
					return TaskResult.OK_RESULT;
				} else {
					String msg = asProcessInstance.toString() + " failed with code '" + resultCode + "' (" + EwfLogTools.makeTimeSpentMsg(tc) + ")";
					logger.fatal(msg);
					return new TaskResult(new EwfRuntimeException(msg));
				}
			} finally {
				// The task logger is closed on every path, including when starting the process
				// throws.
				logger.close();
			}
		}

	}


	/**
	 * Log processor marks start and end of DQC process stdout and also writes the running command at the start.
	 *
	 */
	private static class DqcStreamLogProcessor extends StartStopMarkingStreamLogProcessor {

		/**
		 * Command written after the start mark, with its arguments joined by spaces.
		 */
		private List<String> commands;

		public DqcStreamLogProcessor(InputStream is, File output, List<String> commands) {
			super(is, output);
			this.commands = commands;
		}

		@Override
		public String writeOnStart() throws IOException {
			// Appends the command after whatever the parent writes at start, with a trailing space
			// after each argument.
			StringBuilder sb = new StringBuilder(super.writeOnStart());
			sb.append("\nRunning command:\n");
			for (String s : commands) {
				sb.append(s).append(" ");
			}
			sb.append("\n");
			return sb.toString();
		}
	}
}
