/*
 * Template for file-operation tasks. run logs a start line, calls the subclass's operate, logs the
 * elapsed time and reports success; any exception from operate becomes a failed TaskResult instead
 * of propagating. The combined logger is created from the task context in the constructor and
 * closed when run finishes. Static helpers give subclasses a same-path check, a
 * file-or-recursive-directory test, a buffered stream copy, and creation of intermediate target
 * folders for multi-level masks.
 */
package com.garnolor.adt.task.base;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.adt.tools.CombinedLogger;
import com.garnolor.adt.tools.EwfLogTools;
import com.garnolor.adt.tools.FileOperationUtils;
import com.garnolor.adt.tools.TimeCounter;
import com.garnolor.dqc.resources.IResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of instance classes for file operation tasks.
 */
public abstract class FileOperationTaskInstance implements IEwfTaskExecutable {

	protected IEwfTaskExecutionContext taskContext;
	protected CombinedLogger logger;

	/**
	 * One-mebibyte buffer used by copyStream.
	 */
	protected static final int BUFSIZE = 1024 * 1024;

	protected FileOperationTaskInstance(IEwfTaskExecutionContext taskContext) {
		this.taskContext = taskContext;

		this.logger = EwfLogTools.createCombinedLoggers(taskContext);
	}

	@Override
	public TaskResult run() throws EwfRuntimeException {
		final TimeCounter timeCounter = new TimeCounter();
		// With the operation name "Copy", this logs "Starting copy operation" and, on success,
		// "Copy finished! (...)".
		logger.info("Starting " + getOperationName().toLowerCase() + " operation");
		try {
			operate();

			logger.info(getOperationName() + " finished! (" + EwfLogTools.makeTimeSpentMsg(timeCounter) + ")");

			return TaskResult.OK_RESULT;
		} catch (Exception e) {
			// The exception is logged and wrapped in the result, so callers see the failure
			// through TaskResult rather than a thrown exception.
			logger.fatal("Error processing task", e);
			return new TaskResult(e);
		} finally {
			logger.close();
		}
	}

	abstract protected void operate() throws Exception;

	abstract protected String getOperationName();

	protected static void checkSourceIsTarget(IResource sourceFile, IResource targetFile) throws IOException {
		// Also rejects a target that is the source's own parent folder, not only an identical
		// path.
		if (sourceFile.getPath().equals(targetFile.getPath()) || sourceFile.getParentResource().getPath().equals(targetFile.getPath())) {
			throw new IOException("Cannot copy '" + sourceFile.getAbsolutePath() + "' onto itself.");
		}
	}

	protected static boolean checkRecursive(IResource source, boolean recursiveFlag) throws IOException {
		// True for any file, and for a directory only when recursiveFlag is set; anything else
		// gives false.
		return (source.isDirectory() && recursiveFlag) || source.isFile();
	}

	protected static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[BUFSIZE];
		int count;
		// Stops when read returns -1 at the end of the stream; the output is neither flushed nor
		// closed here.
		while ((count = input.read(buffer)) > 0) {
			output.write(buffer, 0, count);
		}
	}

	protected IResource resolvePathToContextWithLevels(String mask, IResource srcFile, IResource trgFile) throws Exception {

		int regexpLevel = FileOperationUtils.prepareRecursiveRegexAsLevels(mask).length;
		if (regexpLevel > 1) {
			IResource srcFileNew = srcFile;
			// copy only structure from srcdir
			List<IResource> folderList = new ArrayList<IResource>();
			// For a mask with 3 levels and source s/x/y/f.txt, the loop collects y and then x,
			// inserting each at the front to get [x, y]. The next loop then creates target/x/y,
			// which is returned.
			for (int i = 1; i < regexpLevel; i++) {
				srcFileNew = srcFileNew.getParentResource();
				folderList.add(0, srcFileNew);
			}
			IResource trgFileNew = trgFile;
			for (IResource iResource : folderList) {
				trgFileNew = trgFileNew.getChildResource(iResource.getName());
				// Existing folders are reused; only missing ones are created.
				if (!trgFileNew.exists()) {
					trgFileNew.mkdirs();
				}
			}
			return trgFileNew;
		} else {
			return trgFile;
		}

	}
}
