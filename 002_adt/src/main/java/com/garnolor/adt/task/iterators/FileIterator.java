/*
 * Iterates over the files in a directory whose names match a mask, optionally searching
 * subdirectories and sorting the result. FileIterator holds the settings, and createInstance
 * copies them into a FileIteratorInstance. That instance's evaluate resolves the directory and
 * mask expressions, and its iterate then builds the whole file list in one pass. Each file becomes
 * one iteration value that binds the configured variable name to the file's canonical path, and
 * nextValue hands these out in list order until it returns null.
 */
package com.garnolor.adt.task.iterators;

import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.task.iterators.order.IOrder;
import com.garnolor.adt.tools.FileOperationUtils;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.FolderName;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.annotations.TextHeight;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.ResourcePathException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * File iterator iterates over list of files matching a name mask in a directory.
 * The directory is resolved against the task context and canonical paths of the found
 * {@link IResource}s are used as iteration values.
 */
public class FileIterator extends TaskIterator {

    /** Variable where to save file path. */
    private String iterableItem;

    /** Iteration directory. */
    private String directory;

    /** Filename mask. */
    private String mask;

    /** If files have to be found in subdirectories. */
    private boolean recursive;

    /** Order. */
    private IOrder order;


    /**
     * Semi-expression resolved by the instance's evaluate and then resolved against the task
     * context in iterate; the folder need not exist when configured but must exist when iteration
     * runs.
     */
    @FolderName(existing = false)
    @Required
    @DisplayPriority(priority = 1)
    @WorkflowExpression(semiExpression = true)
    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    @Required
    @DisplayPriority(priority = 2)
    @TextHeight(2)
    @WorkflowExpression(semiExpression = true)
    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    /**
     * When true the mask is matched in subdirectories as well; the flag is passed straight to the
     * file search.
     */
    @DisplayPriority(priority = 12)
    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }


    @Required
    @DisplayPriority(priority = 11)
    public String getIterableItem() {
        return iterableItem;
    }

    public void setIterableItem(String iterableItem) {
        this.iterableItem = iterableItem;
    }


    /**
     * Optional; when null the files keep the order in which the search returns them.
     */
    @DisplayPriority(priority = 13)
    @Expanded
    public IOrder getOrder() {
        return order;
    }

    public void setOrder(IOrder order) {
        this.order = order;
    }

    @Override
    public void validate(IValidationContext context, PathContext path) {

    }

    @Override
    public ITaskIteratorInstance createInstance(IEwfTaskExecutionContext context) {
        return new FileIteratorInstance(this, context);
    }


    /**
     * Implementation of File iterator.
     */
    private final static class FileIteratorInstance extends TaskIteratorInstance {

        /** List of iterable items. */
        private List<IIterationValue> fileList;

        /** Iterator over iteration items. */
        private Iterator<IIterationValue> itIterator;


        private String iterableItem;
        private String directory;
        private String mask;
        private boolean recursive;
        /**
         * Built once from the configured order, or null when no order is set.
         */
        private Comparator<IResource> comparator;


        public FileIteratorInstance(FileIterator config, IEwfTaskExecutionContext ctx) {
            super(config);
            this.iterableItem = config.getIterableItem();
            this.directory = config.getDirectory();
            this.mask = config.getMask();
            this.recursive = config.isRecursive();
            this.comparator = config.getOrder() == null ? null : config.getOrder().createComparator();
        }

        @Override
        public void iterate(IEwfTaskExecutionContext context) throws IOException, ResourcePathException {
            fileList = new ArrayList<IIterationValue>();
            IResource targetDir = FileOperationUtils.resolvePathToContext(directory, context);

            if (!targetDir.exists()) {
                throw new IOException("Cannot iterate over not existing directory: " + targetDir.getAbsolutePath());
            }

            List<IResource> sourceFiles = FileOperationUtils.findFilesByNameMask(mask, targetDir, recursive);
            if (comparator != null) {
                sourceFiles.sort(comparator);
            }

            for (IResource res : sourceFiles) {
                String path = res.getCanonicalPath();
                // Example: with iterableItem 'file' and two matching files, two values are
                // created, each binding 'file' to one canonical path and merged through the
                // inherited mergeVariableAndResultMap.
                fileList.add(new IterationValue(mergeVariableAndResultMap(Collections.singletonMap(iterableItem, new VarValue(path)))));
            }

            // The iterator is created only after the list is complete; nextValue depends on
            // iterate having run.
            itIterator = fileList.iterator();

        }

        @Override
        public IIterationValue nextValue() {
            if (itIterator.hasNext()) {
                return itIterator.next();
            } else {
                return null;
            }
        }

        @Override
        public List<IIterationValue> iterationValues() {
            // Returns the same list that nextValue walks, so it holds every file no matter how far
            // iteration has got; it is null before iterate.
            return fileList;
        }


        @Override
        public void evaluate(IEwfTaskExecutionContext context) {
            super.evaluate(context);
            // Replaces the configured expressions with their resolved strings, which iterate then
            // uses.
            directory = context.evaluateEwfSemiExpressionToString(directory, false);
            mask = context.evaluateEwfSemiExpressionToString(mask, false);
        }

        @Override
        public int iterationSize() {
            // Zero until iterate has built the list.
            return fileList != null ? fileList.size() : 0;
        }
    }


}
