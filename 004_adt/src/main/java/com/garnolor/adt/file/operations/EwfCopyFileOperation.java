/*
 * Configures and runs a workflow task that copies the files or folders matched by a path mask to a
 * target path. The configuration holds the raw source and target strings and the recursive,
 * overwrite and keep-tree flags. createInstance builds an instance that evaluates both strings as
 * semi-expressions once, when it is constructed. operate resolves the mask and dispatches on the
 * match count: none is an error, one goes to copyOneFile, which decides whether the target is a
 * file name or a folder, and several go to copyMultipleFile. Both paths end in recursiveCopy.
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

import java.io.IOException;
import java.util.List;

/**
 * Configuration of the operation of file copying.
 * 
 */
public class EwfCopyFileOperation implements IEwfFileOperationTask {

	/**
	 * Path mask of what to copy, kept unevaluated until an instance is created.
	 */
	private String sourceFile;
	private String targetFile;
	/**
	 * Passed to checkRecursive for each entry found inside a copied folder.
	 */
	private boolean recursiveFlag;
	/**
	 * When set, the target is adjusted through resolvePathToContextWithLevels before the copy.
	 */
	private boolean keepDirTreeFlag;
	/**
	 * Passed to checkOutputFile before each file is written.
	 */
	private boolean overwriteFlag;

	@Override
	public void validate(IValidationContext ctx, PathContext path) {
		// path does not have to exist
	}

	@Override
	public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext context) {
		return new EwfCopyFileOperationInstance(context, this);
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

	@DisplayPriority(priority = 11)
	public boolean isOverwriteFlag() {
		return overwriteFlag;
	}

	public void setOverwriteFlag(boolean overwriteFlag) {
		this.overwriteFlag = overwriteFlag;
	}

	@DisplayPriority(priority = 12)
	public boolean isKeepDirTreeFlag() {
		return keepDirTreeFlag;
	}

	public void setKeepDirTreeFlag(boolean keepDirTreeFlag) {
		this.keepDirTreeFlag = keepDirTreeFlag;
	}

	public static class EwfCopyFileOperationInstance extends FileOperationTaskInstance {

		private final String sourceFile;
		private final String targetFile;
		private final boolean recursiveFlag;
		private final boolean overwriteFlag;
		private final boolean keepDirTreeFlag;

		/**
		 * Values are captured here, so later changes to the configuration do not affect an
		 * instance that already exists; the fields are read directly rather than through the
		 * getters.
		 */
		public EwfCopyFileOperationInstance(IEwfTaskExecutionContext context, EwfCopyFileOperation config) {
			super(context);
			this.sourceFile = context.evaluateEwfSemiExpressionToString(config.sourceFile, false);
			this.targetFile = context.evaluateEwfSemiExpressionToString(config.targetFile, false);
			this.recursiveFlag = config.recursiveFlag;
			this.overwriteFlag = config.overwriteFlag;
			this.keepDirTreeFlag = config.keepDirTreeFlag;
		}

		@Override
		protected String getOperationName() {
			return "Copy";
		}

		@Override
		protected void operate() throws Exception {
			// Dispatch depends only on the match count; for example, a mask matching three files
			// always takes the multiple-file path.
			List<IResource> sourceFiles = FileOperationUtils.findResourcesByPathMask(sourceFile, taskContext);
			if (sourceFiles.size() == 0) {
				throw new IOException("No file or folder found for mask " + sourceFile);
			} else if (sourceFiles.size() == 1) {
				copyOneFile(sourceFiles.get(0));
			} else {
				copyMultipleFile(sourceFiles);
			}
		}

		/**
		 * Copy a single file or folder to the target.
		 * 
		 * @param srcFile
		 * @throws Exception
		 */
		private void copyOneFile(IResource srcFile) throws Exception {
			// The target is resolved against the task context on each call.
			IResource trgFile = FileOperationUtils.resolvePathToContext(targetFile, taskContext);
			checkSourceIsTarget(srcFile, trgFile);
			// Rejects copying a parent into its own child, as reported by checkExcludes, before
			// anything is written.
			if (FileOperationUtils.checkExcludes(trgFile, srcFile)) {
				throw new IOException("Cannot copy parent '" + srcFile + "' to child '" + trgFile + "'");
			} else if (srcFile.isFile() && !trgFile.isDirectory()) {
				FileOperationUtils.checkFolderExist(trgFile.getParentResource());
				if (keepDirTreeFlag)
					trgFile = resolvePathToContextWithLevels(sourceFile, srcFile, trgFile);
				recursiveCopy(srcFile, trgFile);
			} else if ((srcFile.isFile() && !trgFile.isFile()) || (srcFile.isDirectory() && !trgFile.isFile())) {
				FileOperationUtils.checkFolderExist(trgFile);
				if (keepDirTreeFlag)
					trgFile = resolvePathToContextWithLevels(sourceFile, srcFile, trgFile);
				// The keep-tree adjustment above is applied before the source's name is appended.
				trgFile = trgFile.getChildResource(srcFile.getName());
				recursiveCopy(srcFile, trgFile);
			} else {
				// The remaining case is a folder source with a file target.
				throw new IOException("Cannot copy folder to target file " + trgFile.getAbsolutePath() + " , choose existing directory.");
			}
		}

		/**
		 * Copy multiple files to existing folder.
		 * 
		 * @param sourceList
		 * @throws Exception
		 */
		private void copyMultipleFile(List<IResource> sourceList) throws Exception {
			// Every match goes into the target folder under its own name, so the target is checked
			// once, before the loop.
			IResource trgFile = FileOperationUtils.resolvePathToContext(targetFile, taskContext);
			FileOperationUtils.checkFolderExist(trgFile);
			if (trgFile.isFile()) {
				throw new IOException("Cannot copy folder to target file " + trgFile.getAbsolutePath() + ", choose existing directory.");
			} else {
				for (IResource srcFileItem : sourceList) {
					// Reset for each item, so one match's keep-tree adjustment does not carry over
					// to the next.
					IResource trgFileItem = trgFile;
					if (keepDirTreeFlag)
						trgFileItem = resolvePathToContextWithLevels(sourceFile, srcFileItem, trgFile);
					recursiveCopy(srcFileItem, trgFileItem.getChildResource(srcFileItem.getName()));
				}
			}
		}

		/**
		 * Directories are recreated and their entries copied one by one, and entries that
		 * checkRecursive rejects are skipped. Files go through checkOutputFile with the overwrite
		 * flag and are then copied.
		 */
		private void recursiveCopy(IResource fromFile, IResource toFile) throws IOException {
			if (fromFile.isDirectory()) {
				logger.info("Creating folder '" + toFile.getAbsolutePath() + "'");
				// The folder is created before its children so that their copies have a parent
				// folder.
				toFile.mkdirs();
				for (IResource source : fromFile.listResources()) {
					IResource dest = toFile.getChildResource(source.getName());
					if (checkRecursive(source, recursiveFlag))
						recursiveCopy(source, dest);
				}
			} else {
				FileOperationUtils.checkOutputFile(toFile, overwriteFlag);
				logger.info("Copying " + fromFile.getAbsolutePath() + " to " + toFile.getAbsolutePath());
				fromFile.copy(toFile);
			}
		}
	}
}
