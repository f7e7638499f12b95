/*
 * Configures a workflow task that reads variables from a source file; the reading itself is done
 * by the chosen IFileVariables strategy. createInstance passes this config object to that
 * strategy, so the executable reads sourceFile, encoding and maxLines through these getters.
 * validate only checks that the raw source file name contains no wildcard characters.
 */
package com.garnolor.adt.task.exec;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.variables.read.IFileVariables;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.FileName;
import com.garnolor.dqc.commons.annotations.Range;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.annotations.ValueList;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

@WorkflowTask(largeIcon = "icons/ReadFileVariables.large.png", category = @WorkflowTaskCategory("wf.category.common"))
@DisplayName("wf.label.EwfReadFileVariablesTask")
public class EwfReadFileVariablesTask implements IEwfTaskExecutableConfig {

    /**
     * The default line limit, also the initial value of maxLines; the getter's range annotation
     * sets the lower bound to 1.
     */
    private static final int MAXIMUM_FILE_LINES = 1000;
    
    private int maxLines = MAXIMUM_FILE_LINES;
    private String sourceFile;
    private String encoding;
    private IFileVariables fileVariableStrategy;

    /**
     * @return the sourceFile
     */
    @FileName(extension = "properties,ewfv")
    @Required
    @WorkflowExpression(semiExpression = true)
    @DisplayPriority(priority = 2)
    public String getSourceFile() {
        return sourceFile;
    }

    /**
     * @param sourceFile the sourceFile to set
     */
    public void setSourceFile(String sourceFile) {
        this.sourceFile = sourceFile;
    }
    
    /**
     * @return the encoding
     */
    @Required
    @ValueList(source = "com.garnolor.dqc.commons.util.StringUtil.getAvailableCharsets",
            validateMethod = "com.garnolor.dqc.commons.util.StringUtil.isCharsetAvailable",
            caseInsensitive = true)
    @DisplayPriority(priority = 3)
    @WorkflowExpression(semiExpression = true)
    public String getEncoding() {
        return encoding;
    }

    /**
     * @param encoding the encoding to set
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
    
    @Range(lowerBound = 1)
    public int getMaxLines() {
        return maxLines;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }
    
    @Required
    @DisplayPriority(priority = 1)
    public IFileVariables getFileVariableStrategy() {
        return fileVariableStrategy;
    }

    public void setFileVariableStrategy(IFileVariables fileVariableStrategy) {
        this.fileVariableStrategy = fileVariableStrategy;
    }
    
    @Override
    public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
        // The strategy builds the executable, so the task behaviour depends entirely on which
        // IFileVariables implementation is configured.
        return fileVariableStrategy.createInstance(ctx, this);
    }

    @Override
    public void validate(IValidationContext ctx, PathContext path) {
        // A null file name produces no message from this method.
        if (sourceFile != null) {
            if (sourceFile.contains("*") || sourceFile.contains("?")) {
                ctx.addMessage(Severity.ERROR, "wf.validate.readPropertyTask.wildcardSrcFile", null, path.addProperty("sourceFile"));
            }
        }
    }
}
