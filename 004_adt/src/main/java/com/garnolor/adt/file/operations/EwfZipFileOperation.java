/*
 * Packs files and folders matched by a source mask into one zip file. The bean holds the source
 * and target paths, the recursive and overwrite flags and an optional list of exclusion masks, and
 * validate checks those masks as expressions. The instance evaluates all of these when it is
 * built. operate then resolves the matches and exclusions, refuses a target that lies inside the
 * sources and opens the archive. Each match is added under a root path rebuilt from the mask's
 * levels: recursiveZip walks folders, skips excluded subtrees and writes entries through zipFile
 * and zipDir.
 */
package com.garnolor.adt.file.operations;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.internal.core.model.validation.WorkflowExpressionValidator;
import com.garnolor.adt.task.base.FileOperationTaskInstance;
import com.garnolor.adt.tools.FileOperationUtils;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.FileName;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.resources.IResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EwfZipFileOperation implements IEwfFileOperationTask {
    private String sourceFile;
    private String targetFile;
    private boolean recursiveFlag;
    private boolean overwriteFlag;
    private String[] excludeParameters;

    @Override
    public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
        return new EwfZipFileOperationInstance(ctx, this);
    }

    @Override
    public void validate(IValidationContext ctx, PathContext path) {
        // A null array means no exclusions. Each element is validated on its own, with its index
        // added to the property path, so each result is reported under its own indexed path.
        if (excludeParameters != null) {
            PathContext paramsPath = path.addProperty("excludeParameters");

            for (int i = 0; i < excludeParameters.length; i++) {
                WorkflowExpressionValidator.validateSemiExpression(excludeParameters[i], false, ctx, paramsPath.addIndex(i));
            }
        }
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

    @Expanded
    @DisplayPriority(priority = 20)
    public String[] getExcludeParameters() {
        return excludeParameters;
    }

    public void setExcludeParameters(String[] excludeParameters) {
        this.excludeParameters = excludeParameters;
    }

    public static final class EwfZipFileOperationInstance extends FileOperationTaskInstance {
        private final String sourceFile;
        private final String targetFile;
        private String[] excludeParameters;
        /**
         * operate fills this list before any zipping, and checkExcludeResource reads it.
         * recursiveZip therefore depends on operate having built it first, and each operate call
         * rebuilds it.
         */
        private List<IResource> excludeResourceList;
        private final boolean overwriteFlag;
        private final boolean recursiveFlag;

        public EwfZipFileOperationInstance(IEwfTaskExecutionContext taskContext, EwfZipFileOperation config) {
            super(taskContext);
            this.sourceFile = taskContext.evaluateEwfSemiExpressionToString(config.sourceFile, false);
            this.targetFile = taskContext.evaluateEwfSemiExpressionToString(config.targetFile, false);
            // The array is copied from the configuration, so evaluating in place leaves the
            // values stored in the bean untouched.
            this.excludeParameters = config.excludeParameters == null ? null : config.excludeParameters.clone();
            if (excludeParameters != null) {
                for (int i = 0; i < excludeParameters.length; i++) {
                    excludeParameters[i] = taskContext.evaluateEwfSemiExpressionToString(excludeParameters[i], false);
                }
            }
            this.overwriteFlag = config.overwriteFlag;
            this.recursiveFlag = config.recursiveFlag;
        }

        @Override
        protected String getOperationName() {
            return "Zip";
        }

        @Override
        protected void operate() throws Exception {
            // Get ##source## file
            List<IResource> sourceFiles = FileOperationUtils.findResourcesByPathMask(sourceFile, taskContext);

            // Check source
            if (sourceFiles.size() == 0) {
                throw new IOException("No file or folder found for mask " + sourceFile);
            }

            // Get all excluded files or folders
            excludeResourceList = new ArrayList<>();
            if (excludeParameters != null) {
                for (String str : excludeParameters) {
                    // An exclusion mask that matches nothing simply adds nothing, while the source
                    // mask must match at least one resource.
                    List<IResource> srcRes = FileOperationUtils.findResourcesByPathMask(str, taskContext);
                    excludeResourceList.addAll(srcRes);
                }
            }

            // Get ##target## zip file
            IResource trgFile = FileOperationUtils.resolvePathToContext(targetFile, taskContext);

            // This check runs before the overwrite check and before the target stream is opened,
            // so a refused target is never opened for writing.
            if (FileOperationUtils.checkRelationship(sourceFiles, trgFile)) {
                throw new IOException("Cannot zip into '" + trgFile + "' its parent '" + sourceFile + "'");
            }

            // Overwrite check
            FileOperationUtils.checkOutputFile(trgFile, overwriteFlag);

            // Create stream for the target file
            try (OutputStream os = trgFile.getOutputStream()) {
                // Create zip outputstream
                try (ZipOutputStream zipArchive = new ZipOutputStream(os)) {
                    for (IResource file : sourceFiles) {
                        // Add compressed files and folder to the created zip file.
                        String[] regexAsLevels = FileOperationUtils.prepareRecursiveRegexAsLevels(sourceFile);
                        String zipRootPath = "";

                        // Build path to keep hierarchy in zip
                        IResource fileTemp = file;
                        // Climbs one parent for each level after the first and prepends that
                        // parent's name. With three levels and match /data/x/y/f.txt, i=1 gives y/
                        // and i=2 gives x/y/, so the file is stored as x/y/f.txt. With one level
                        // the root stays empty and the match sits at the top of the archive.
                        for (int i = 1; i < regexAsLevels.length; i++) {
                            fileTemp = fileTemp.getParentResource();
                            zipRootPath = fileTemp.getName() + "/" + zipRootPath;
                        }

                        // Sources are added in the order the mask returned them. If two matches
                        // produce the same entry name, ZipOutputStream rejects the second as a
                        // duplicate entry.
                        recursiveZip(file, zipRootPath, zipArchive);
                    }
                }
            }
        }

        /**
         * Returns true as soon as checkExcludes matches the file against any excluded resource.
         * This uses the same argument order the move operation uses to spot a target under its
         * source, and an empty list never excludes anything.
         */
        private boolean checkExcludeResource(IResource file) {
            for (IResource excludedFile : excludeResourceList) {
                if (FileOperationUtils.checkExcludes(file, excludedFile)) {
                    return true;
                }
            }
            return false;
        }

        private void recursiveZip(IResource fromResource, String zipPath, ZipOutputStream zipArchive) throws IOException {
            // Skip excluded resources
            if (checkExcludeResource(fromResource)) {
                return;
            }

            if (fromResource.isDirectory()) {
                // List resources inside the folder
                IResource[] sourceList = fromResource.listResources();

                // An empty folder gets its own entry
                if (sourceList.length == 0) {
                    zipDir(fromResource, zipPath, zipArchive);
                } else {
                    // Iterate over sub folder and file.
                    for (IResource source : sourceList) {
                        // checkRecursive decides for each child using recursiveFlag. If it rejects
                        // every child, this non-empty folder is left out of the archive entirely,
                        // not even as an empty-folder entry.
                        if (checkRecursive(source, recursiveFlag)) {
                            // The current folder's name is appended to the path for its children.
                            // For example, folder reports at root path "" stores a.csv as
                            // reports/a.csv.
                            recursiveZip(source, zipPath + fromResource.getName() + "/", zipArchive);
                        }
                    }
                }
            } else {
                zipFile(fromResource, zipPath, zipArchive);
                logger.info("'" + fromResource.getPath().toString() + "' zipped.");
            }
        }

        private void zipFile(IResource file, String zipPath, ZipOutputStream zipArchive) throws IOException {

            // The entry name is the accumulated folder path plus the file name, with no leading
            // slash when zipPath is empty.
            ZipEntry ze = new ZipEntry(zipPath + file.getName());
            zipArchive.putNextEntry(ze);

            try (InputStream inputStream = file.getInputStream()) {
                // copyStream writes into the archive, which stays open; only the file's input
                // stream is closed here.
                copyStream(inputStream, zipArchive);
            }

            zipArchive.closeEntry();
        }

        private void zipDir(IResource file, String zipPath, ZipOutputStream zipArchive) throws IOException {

            // The trailing slash is what marks a zip entry as a folder. No data follows and
            // closeEntry is not called, because ZipOutputStream closes an open entry on the next
            // putNextEntry or when the stream itself is closed.
            ZipEntry ze = new ZipEntry(zipPath + file.getName() + "/");
            zipArchive.putNextEntry(ze);
        }
    }
}
