/*
 * Extracts a zip archive into a target folder. The bean holds the raw source and target paths and
 * the overwrite flag, and the instance evaluates them when it is built. operate does all the work
 * in one pass. It requires the source to be an existing file and prepares the target folder. It
 * then streams the archive entry by entry, creating folders for directory entries and writing each
 * file entry under the target folder path.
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
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class EwfUnzipFileOperation implements IEwfFileOperationTask {
    private String sourceFile;
    private String targetFile;
    private boolean overwriteFlag;

    @Override
    public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
        return new EwfUnzipFileOperationInstance(ctx, this);
    }

    @Override
    public void validate(IValidationContext ctx, PathContext path) {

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

    public static final class EwfUnzipFileOperationInstance extends FileOperationTaskInstance {
        private final String sourceFile;
        private final String targetFile;
        private final boolean overwriteFlag;

        public EwfUnzipFileOperationInstance(IEwfTaskExecutionContext taskContext, EwfUnzipFileOperation config) {
            super(taskContext);
            this.sourceFile = taskContext.evaluateEwfSemiExpressionToString(config.sourceFile, false);
            this.targetFile = taskContext.evaluateEwfSemiExpressionToString(config.targetFile, false);
            this.overwriteFlag = config.overwriteFlag;
        }

        @Override
        protected String getOperationName() {
            return "Unzip";
        }

        @Override
        protected void operate() throws Exception {
            // Get ##source## file
            IResource srcFile = FileOperationUtils.resolvePathToContext(sourceFile, taskContext);

            // Check source
            if (!srcFile.exists()) {
                throw new IOException("The source zip file " + sourceFile + " does not exist.");
            }

            if (srcFile.isDirectory()) {
                throw new IOException("The source zip file " + sourceFile + " cannot be a directory.");
            }

            // Get target file (or directory)
            IResource trgFile = FileOperationUtils.resolvePathToContext(targetFile, taskContext);

            // Check target
            if (trgFile.isFile()) {
                // An existing file as target is refused. An existing folder is extracted into as
                // it is, possibly next to files already there.
                throw new IOException("Canntot unzip into file " + targetFile + " .");
            }

            // Only one missing level is created: the target may be new, but its parent must
            // already exist. For example, out/new works when out exists and fails when it does
            // not.
            if (!trgFile.exists()) {
                // Check if parent directory exists
                if (!trgFile.getParentResource().exists()) {
                    throw new IOException("The path " + trgFile.getParentResource() + " to target folder does not exist.");
                }

                // Create target folder
                trgFile.mkdirs();
            }

            // Unzip: open source file stream and create a zip stream
            try (InputStream is = srcFile.getInputStream()) {
                // The archive is read as a stream, so entries are handled in stored order. If an
                // entry fails a check, the entries before it remain written.
                try (ZipInputStream zis = new ZipInputStream(is)) {
                    ZipEntry zipEntry;

                    // Get target folder path
                    String targetFilePath = trgFile.getPath().toString();

                    // Iterate over each zip entry inside a zip file
                    while ((zipEntry = zis.getNextEntry()) != null) {

                        // Entries must stay inside the target folder
                        if (isUnsafeEntryName(zipEntry.getName())) {
                            throw new IOException("The zip entry " + zipEntry.getName() + " points outside of the target folder.");
                        }

                        // If the entry is a sub-folder, just create an empty folder in the destination
                        if (zipEntry.isDirectory()) {
                            FileOperationUtils.resolvePathToContext(targetFilePath + "/" + zipEntry.getName(), taskContext).mkdirs();
                        } else {
                            // Resolving target file name
                            IResource toFile = FileOperationUtils.resolvePathToContext(targetFilePath + "/" + zipEntry.getName(), taskContext);

                            // Refuse to overwrite an existing file unless the overwrite flag is set
                            if (!overwriteFlag && toFile.isFile()) {
                                throw new IOException("The file " + toFile + " already exists. If it is expected, the Overwrite Flag can be used.");
                            }

                            // Checking if target folder exists
                            if (!toFile.getParentResource().exists()) {
                                // Archives may hold file entries without entries for their
                                // folders, so parent folders are created here when needed.
                                toFile.getParentResource().mkdirs();
                            }

                            // Creating unziped file with streams
                            try (OutputStream dstData = toFile.getOutputStream()) {
                                // ZipInputStream reports end of data at the end of the current
                                // entry, so copyStream copies only this entry's bytes.
                                copyStream(zis, dstData);
                                dstData.flush();
                            }
                            zis.closeEntry();
                        }
                    }
                }
            }
        }

        /**
         * Splits the entry name on both slash and backslash and flags it when any segment is
         * exactly two dots. For example, a/../b is flagged, while a..b/c.txt passes because its
         * segments are a..b and c.txt.
         */
        private static boolean isUnsafeEntryName(String entryName) {
            for (String part : entryName.split("[/\\\\]")) {
                if ("..".equals(part)) {
                    return true;
                }
            }
            return false;
        }
    }
}
