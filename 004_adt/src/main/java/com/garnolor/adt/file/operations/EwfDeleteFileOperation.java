/*
 * Configures and runs a workflow task that deletes the files and folders matched by a path mask.
 * The instance evaluates the mask once, when it is created. operate resolves the mask and fails
 * when nothing matches. When the recursive flag is off, it rejects the whole run if any matched
 * folder contains a subfolder, and it does so before deleting anything. Deletion then proceeds
 * depth-first through recursiveDelete, and delete confirms each removal by failing if the resource
 * still exists.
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
 * Configuration of the operation.
 * 
 */
public class EwfDeleteFileOperation implements IEwfFileOperationTask {

	/**
	 * Path mask of what to delete, evaluated only when an instance is created.
	 */
	private String targetFile;
	/**
	 * When off, folders that contain subfolders are refused, and entries that checkRecursive
	 * rejects are kept.
	 */
	private boolean recursiveFlag;

	@Override
	public void validate(IValidationContext ctx, PathContext path) {
		// path does not have to exist
	}

	@Override
	public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
		return new EwfDeleteFileOperationInstance(ctx, this);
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

	public static final class EwfDeleteFileOperationInstance extends FileOperationTaskInstance {

		private final String targetFile;
		private final boolean recursiveFlag;

		public EwfDeleteFileOperationInstance(IEwfTaskExecutionContext taskContext, EwfDeleteFileOperation config) {
			super(taskContext);

			this.targetFile = taskContext.evaluateEwfSemiExpressionToString(config.targetFile, false);
			this.recursiveFlag = config.recursiveFlag;
		}

		@Override
		protected String getOperationName() {
			return "Delete";
		}

		@Override
		protected void operate() throws Exception {

			List<IResource> sourceList = FileOperationUtils.findResourcesByPathMask(targetFile, taskContext);
			if (sourceList.size() == 0) {
				throw new IOException("No file or folder found for mask " + targetFile);
			}

			// Runs before the delete loop, so a refused run leaves every matched resource
			// untouched.
			checkIfAnySubfoldersExists(sourceList);

			for (IResource f : sourceList) {
				// Skips matches that no longer exist, such as an entry already removed while an
				// earlier matched folder was being deleted.
				if (f.exists()) {
					recursiveDelete(f);
				}
			}
		}

		/**
		 * Recursively delete file or path.
		 * 
		 * @param fromResource
		 * @throws IOException
		 */
		private void recursiveDelete(IResource fromResource) throws IOException {

			// Children go first so the folder is empty when its own delete runs. If checkRecursive
			// kept any child, the folder is left in place and no log line is written for it.
			if (fromResource.isDirectory()) {
				boolean partialDelete = false;
				for (IResource source : fromResource.listResources()) {
					if (checkRecursive(source, recursiveFlag)) {
						recursiveDelete(source);
					} else {
						partialDelete = true;
					}
				}
				if (partialDelete) {
					return;
				}
			}
			delete(fromResource);
			logger.info("'" + fromResource.getPath().toString() + "' deleted.");
		}

		/**
		 * Confirms the deletion by checking existence afterwards.
		 */
		private void delete(IResource file) throws IOException {
			file.delete();
			if (file.exists()) {
				throw new IOException("Cannot delete " + file + ".");
			}
		}

		/**
		 * Check if any subfolders exists.
		 * 
		 * @param sourceList
		 */
		private void checkIfAnySubfoldersExists(List<IResource> sourceList) throws IOException {

			// Only the direct children of each matched folder are inspected; for example, matching
			// 'logs' when it holds 'logs/old/' fails, while a folder holding only files passes.
			if (!recursiveFlag) {
				for (IResource fromResource : sourceList) {
					if (fromResource.isDirectory()) {
						for (IResource source : fromResource.listResources()) {
							if (source.isDirectory()) {
								throw new IOException("Cannot execute delete, because folder '" + fromResource.getAbsolutePath()
										+ "' which includes a subfolder and Recursive Flag is not set (to value true).");
							}
						}
					}
				}
			}
		}
	}
}
