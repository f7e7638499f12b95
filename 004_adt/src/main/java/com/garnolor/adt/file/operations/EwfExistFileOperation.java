/*
 * Workflow task that fails unless a given file or folder exists. The configuration holds an
 * unevaluated path, and createInstance always builds an instance with the existence flag set to
 * true. The instance evaluates the path once, when it is constructed. When run, it resolves the
 * path against the task context and throws an IOException if the existence state differs from the
 * flag, so the same instance class also asserts absence when given false.
 */
package com.garnolor.adt.file.operations;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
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
 * Checks if the given file exists.
 * 
 */
public class EwfExistFileOperation implements IEwfFileOperationTask {

	/**
	 * Path to test, evaluated only when an instance is created.
	 */
	private String sourceFile;

	@Override
	public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
		return new EwfExistFileOperationInstance(ctx, this.sourceFile, true);
	}

	@Override
	public void validate(IValidationContext ctx, PathContext path) {
		// path does not have to exist
	}

	@FileName(existing = false)
	@DisplayPriority(priority = 2)
	@WorkflowExpression(semiExpression = true)
	@Required
	public String getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}

	/**
	 * The instance.
	 * 
	 */
	public static final class EwfExistFileOperationInstance extends FileOperationTaskInstance {

		// Source file or path.
		private final String sourceFile;

		/**
		 * True asserts that the path exists and false that it does not; the flag also selects the
		 * operation name.
		 */
		private final boolean existFlag;

		public EwfExistFileOperationInstance(IEwfTaskExecutionContext taskContext, String sourceFile, boolean existFlag) {
			super(taskContext);
			this.sourceFile = taskContext.evaluateEwfSemiExpressionToString(sourceFile, false);
			this.existFlag = existFlag;
		}

		@Override
		protected String getOperationName() {
			return existFlag ? "File exist" : "File not exist";
		}

		@Override
		protected void operate() throws IOException, ResourcePathException {

			// The path is resolved at run time, so the check reflects the state when the task runs
			// rather than when it was created.
			final IResource file = FileOperationUtils.resolvePathToContext(sourceFile, taskContext);

			// Only one of the two checks can fire for a given flag; success means simply that no
			// exception is thrown.
			if (existFlag && !file.exists()) {
				throw new IOException("File '" + file + "' does not exists!");
			}

			if (!existFlag && file.exists()) {
				throw new IOException("File '" + file + "' exists!");
			}
		}

	}
}
