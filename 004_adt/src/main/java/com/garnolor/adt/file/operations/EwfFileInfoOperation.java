/*
 * Workflow task that reads properties of one existing file or folder and stores them as task
 * variables. The instance evaluates the path when it is created. operate resolves the path, fails
 * if it does not exist, and keeps the resolved resource in a field that the four setters then read
 * in turn, so they must run only after that assignment. The variables are 'name' (absolute path),
 * 'localName' (the resource's name), 'size' as a long and 'timestamp' as a date-time, and each is
 * also logged.
 */
package com.garnolor.adt.file.operations;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.task.base.FileOperationTaskInstance;
import com.garnolor.adt.tools.FileOperationUtils;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.FileName;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.ResourcePathException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Operation reads several parameters of the file
 * 
 */
public class EwfFileInfoOperation implements IEwfFileOperationTask {

	private String sourceFile;

	@Override
	public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
		return new EwfFileInfoOperationInstance(ctx, this);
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
	private static final class EwfFileInfoOperationInstance extends FileOperationTaskInstance {

		// Task variable keys.
		private static final String NAME = "name";
		/**
		 * Keys passed to setTaskVariable.
		 */
		private static final String LOCALNAME = "localName";
		private static final String SIZE = "size";
		private static final String TIMESTAMP = "timestamp";

		// Source file or path.
		private final String sourcePath;
		/**
		 * Set by operate and null until then; every setter reads it.
		 */
		private IResource sourceFile;

		public EwfFileInfoOperationInstance(IEwfTaskExecutionContext taskContext, EwfFileInfoOperation config) {
			super(taskContext);

			this.sourcePath = taskContext.evaluateEwfSemiExpressionToString(config.sourceFile, false);
		}

		@Override
		protected String getOperationName() {
			return "Fileinfo";
		}

		@Override
		protected void operate() throws IOException, ResourcePathException {

			sourceFile = FileOperationUtils.resolvePathToContext(sourcePath, taskContext);

			// Checked before any variable is set, so a missing path leaves no variables behind.
			if (!sourceFile.exists()) {
				throw new IOException("File '" + sourcePath + "' does not exists!");
			}

			setName();
			setLocalName();
			setSize();
			setTimeStamp();
		}

		private void setName() {
			taskContext.setTaskVariable(NAME, new VarValue(sourceFile.getAbsolutePath()));
            logger.info("name:" + sourceFile.getAbsolutePath());
		}

		private void setLocalName() {
			taskContext.setTaskVariable(LOCALNAME, new VarValue(sourceFile.getName()));
            logger.info("localName:" + sourceFile.getName());
		}

		private void setSize() throws IOException {
			// An IOException here stops the remaining step, so the timestamp is then not set.
			final long size = sourceFile.getSize();
			taskContext.setTaskVariable(SIZE, VarValue.ofLong(size));
            logger.info("size:" + size);
		}

		private void setTimeStamp() throws IOException {
			// The formatter is used only for the log line; the variable stores the Date itself.
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			final long modificationTime = sourceFile.lastModified();
			// A modification time of zero sets no timestamp variable, so it can be absent while
			// the other three are present.
			if (modificationTime != 0) {
				taskContext.setTaskVariable(TIMESTAMP, VarValue.ofDateTime(new Date(modificationTime)));
                logger.info(TIMESTAMP + ":" + sdf.format(new Date(modificationTime)));
			}
		}

	}
}
