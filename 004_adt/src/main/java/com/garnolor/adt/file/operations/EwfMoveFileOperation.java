/*
 * Moves files or folders matched by a source path mask to a target path. The bean holds the raw
 * source and target strings plus the overwrite and keep-tree flags, and createInstance hands it to
 * the nested instance, which evaluates both paths once when it is built. operate resolves the mask
 * and sends a single match to moveOneFile, which can also rename, and several matches to
 * moveMultipleFiles, which needs an existing target folder. Both end in recursiveMove, which
 * rebuilds folders at the target, moves files one at a time and deletes each emptied source
 * folder.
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

public class EwfMoveFileOperation implements IEwfFileOperationTask {
    private String sourceFile;
    private String targetFile;
    private boolean overwriteFlag;
    private boolean keepDirTreeFlag;

    @Override
    public void validate(IValidationContext ctx, PathContext path) {
    }

    @Override
    public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext context) {
        // Passes the bean itself, but the instance keeps only evaluated strings and primitive
        // flags, so later setter calls do not change an instance already created.
        return new EwfMoveFileOperationInstance(context, this);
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
    public boolean isOverwriteFlag() {
        return overwriteFlag;
    }

    public void setOverwriteFlag(boolean overwriteFlag) {
        this.overwriteFlag = overwriteFlag;
    }

    @DisplayPriority(priority = 11)
    public boolean isKeepDirTreeFlag() {
        return keepDirTreeFlag;
    }

    public void setKeepDirTreeFlag(boolean keepDirTreeFlag) {
        this.keepDirTreeFlag = keepDirTreeFlag;
    }

    public static final class EwfMoveFileOperationInstance extends FileOperationTaskInstance {
        private final String sourceFile;
        private final String targetFile;
        private final boolean overwriteFlag;
        private final boolean keepDirTreeFlag;

        public EwfMoveFileOperationInstance(IEwfTaskExecutionContext taskContext, EwfMoveFileOperation config) {
            super(taskContext);
            // The paths are evaluated once here, so the rest of this run works on the same
            // resolved strings.
            this.sourceFile = taskContext.evaluateEwfSemiExpressionToString(config.sourceFile, false);
            this.targetFile = taskContext.evaluateEwfSemiExpressionToString(config.targetFile, false);
            this.overwriteFlag = config.overwriteFlag;
            this.keepDirTreeFlag = config.keepDirTreeFlag;
        }

        @Override
        protected String getOperationName() {
            return "Move";
        }

        @Override
        protected void operate() throws Exception {
            // sourceFile still holds the mask here. It is used again below in error messages and
            // as the first argument to resolvePathToContextWithLevels when keepDirTreeFlag is set.
            List<IResource> sourceList = FileOperationUtils.findResourcesByPathMask(sourceFile, taskContext);
            if (sourceList.size() == 0) {
                throw new IOException("No file or folder found for mask " + sourceFile);
            } else if (sourceList.size() == 1) {
                moveOneFile(sourceList.get(0));
            } else {
                moveMultipleFiles(sourceList);
            }
        }

        /**
         * Move one source resource to target location.
         * Move operation can be:
         * - file to file
         * - file to folder
         * - folder to folder
         * Exception will be thrown if:
         * - source is a folder and target is a file
         * - target is child of source (no recursion supported)
         *
         * @param srcFile Source resource
         * @throws Exception Any kind of error or exception during move operation
         */
        private void moveOneFile(IResource srcFile) throws Exception {
            IResource trgFile = FileOperationUtils.resolvePathToContext(targetFile, taskContext);

            checkSourceIsTarget(srcFile, trgFile);

            // A true result stops the move with the parent-to-child error before anything is
            // created or moved.
            if (FileOperationUtils.checkExcludes(trgFile, srcFile)) {
                throw new IOException("Cannot move parent '" + srcFile + "' to child '" + trgFile + "'");
            }

            // This is a source file whose target is not an existing folder, so the target path is
            // the new file name. checkFolderExist is applied to the target's parent, not to the
            // target itself, and any existing file there goes through checkOutputFile in
            // recursiveMove.
            if (srcFile.isFile() && !trgFile.isDirectory()) {
                FileOperationUtils.checkFolderExist(trgFile.getParentResource());

                if (keepDirTreeFlag) {
                    trgFile = resolvePathToContextWithLevels(sourceFile, srcFile, trgFile);
                }
                recursiveMove(srcFile, trgFile);
            } else if ((srcFile.isFile() && !trgFile.isFile()) || (srcFile.isDirectory() && trgFile.isDirectory())) {
                FileOperationUtils.checkFolderExist(trgFile);

                if (keepDirTreeFlag) {
                    trgFile = resolvePathToContextWithLevels(sourceFile, srcFile, trgFile);
                }

                recursiveMove(srcFile, trgFile.getChildResource(srcFile.getName()));
            } else if (srcFile.isDirectory() && !trgFile.exists()) {
                FileOperationUtils.checkFolderExist(trgFile.getParentResource());

                if (keepDirTreeFlag) {
                    trgFile = resolvePathToContextWithLevels(sourceFile, srcFile, trgFile);
                }

                recursiveMove(srcFile, trgFile);
            } else {
                throw new IOException("Cannot move folder to target file " + trgFile.getAbsolutePath() + " , choose existing directory.");
            }
        }

        /**
         * Move multiple source resources to one common target location.
         * Target location must exist and must be a folder or exception will be thrown.
         *
         * @param sourceList List of Source resource
         * @throws Exception Any kind of error or exception during move operation
         */
        private void moveMultipleFiles(List<IResource> sourceList) throws Exception {
            IResource trgFile = FileOperationUtils.resolvePathToContext(targetFile, taskContext);
            FileOperationUtils.checkFolderExist(trgFile);

            if (trgFile.isFile()) {
                throw new IOException("Cannot move multiple files into target file '" + trgFile.getAbsolutePath() + "',  choose existing directory.");
            }

            // The whole list is checked against the target before any item moves, so a
            // parent-to-child case fails without moving part of the list.
            if (FileOperationUtils.checkRelationship(sourceList, trgFile)) {
                throw new IOException("Cannot move parent '" + sourceFile + "' to child '" + trgFile + "'");
            }

            for (IResource srcFileItem : sourceList) {
                IResource trgFileItem = trgFile;
                // With keepDirTreeFlag, each item's target folder is recomputed by
                // resolvePathToContextWithLevels from the mask and the item itself. Without the
                // flag, every item goes directly into trgFile.
                if (keepDirTreeFlag) {
                    trgFileItem = resolvePathToContextWithLevels(sourceFile, srcFileItem, trgFile);
                }
                // Each item keeps its own name. Without keepDirTreeFlag, two matching files with
                // the same name from different folders map to the same target path, and the second
                // one then meets checkOutputFile with overwriteFlag.
                recursiveMove(srcFileItem, trgFileItem.getChildResource(srcFileItem.getName()));
            }
        }

        /**
         * Move one resource from source to target (file or folder).
         * Target should not exist except if target is a folder.
         *
         * @param fromFile source file
         * @param toFile   target file
         * @throws IOException Any kind of error or exception during move operation
         */
        private void recursiveMove(IResource fromFile, IResource toFile) throws IOException {
            if (fromFile.isDirectory()) {
                logger.info("Creating folder '" + toFile + "'");
                // The target folder is created before its children, because each child move needs
                // its parent folder in place.
                toFile.mkdirs();

                // Children are moved depth first. Each file is checked on its own, so if
                // overwriting is refused the operation can stop after some children have already
                // moved.
                for (IResource source : fromFile.listResources()) {
                    IResource dest = toFile.getChildResource(source.getName());
                    recursiveMove(source, dest);
                }
                // The source folder is deleted only after all its children have been moved out of
                // it.
                fromFile.delete();
            } else {
                // The overwrite rule is applied to each file. Folders are never checked against
                // overwriteFlag.
                FileOperationUtils.checkOutputFile(toFile, overwriteFlag);
                logger.info("Moving '" + fromFile.getAbsolutePath() + "' to '" + toFile.getAbsolutePath() + "'");
                fromFile.move(toFile);
            }
        }
    }
}
