/*
 * Workflow task that creates a folder, optionally together with its missing parents. The instance
 * evaluates the target path once, when it is constructed. operate resolves the path, refuses one
 * held by a file, and refuses a missing parent unless the recursive flag is set. It then calls
 * mkdirs and checks that the folder exists. A folder that already exists passes every check, so
 * the task succeeds without error.
 */
package com.garnolor.adt.file.operations;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.adt.task.base.FileOperationTaskInstance;
import com.garnolor.adt.tools.FileOperationUtils;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.FileName;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.ResourcePathException;

import java.io.IOException;

/**
 * Operation for create folder or all folder in tree.
 * 
 */
public class EwfMkdirOperation implements IEwfFileOperationTask {

	private String targetFile;
	/**
	 * Controls only whether a missing parent is an error; creation always goes through mkdirs.
	 */
	private boolean recursiveFlag;

	@Override
	public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
		return new EwfMkdirOperationInstance(ctx, this);
	}

	@Override
	public void validate(IValidationContext ctx, PathContext path) {
		// path does not have to exist
	}

	@FileName(existing = false)
	@DisplayPriority(priority = 3)
	@WorkflowExpression(semiExpression = true)
	@Required
	public String getTargetFile() {
		return targetFile;
	}

	public void setTargetFile(String targetFile) {
		this.targetFile = targetFile;
	}

	@DisplayPriority(priority = 10)
	public boolean isRecursiveFlag() {
		return recursiveFlag;
	}

	public void setRecursiveFlag(boolean recursiveFlag) {
		this.recursiveFlag = recursiveFlag;
	}

	/**
	 * The instance.
	 * 
	 */
	private static final class EwfMkdirOperationInstance extends FileOperationTaskInstance {

		// Target file or path.
		private final String targetFile;
		private final boolean recursiveFlag;

		public EwfMkdirOperationInstance(IEwfTaskExecutionContext taskContext, EwfMkdirOperation config) {
			super(taskContext);

			// Evaluated here, so the path is fixed when the instance is created.
			this.targetFile = taskContext.evaluateEwfSemiExpressionToString(config.targetFile, false);
			this.recursiveFlag = config.recursiveFlag;
		}

		@Override
		protected String getOperationName() {
			return "Mkdir";
		}

		@Override
		protected void operate() throws IOException, ResourcePathException, EwfRuntimeException {

			final IResource file = FileOperationUtils.resolvePathToContext(targetFile, taskContext);

			// Checked first; for example, 'out/report' fails here when 'out/report' is a regular
			// file.
			if (file.isFile()) {
				throw new EwfRuntimeException("Cannot make directory, a file with path " + file.getPath().toString() + " exists.");
			}

			// With the flag off, 'a/b/c' fails when 'a/b' is missing; with it on, no parent check
			// is made and mkdirs is called directly.
			if (!recursiveFlag && !file.getParentResource().exists()) {
				throw new EwfRuntimeException("Parent " + file.getParentResource().getPath().toString() + " does not exist. Use recursive=true to create parent folders.");
			}

			file.mkdirs();

			// Success is judged by the folder existing afterwards.
			if (!file.exists()) { // it should exists in this point
				throw new EwfRuntimeException(file.getPath().toString() + " was not created.");
			}
		}
	}
}
