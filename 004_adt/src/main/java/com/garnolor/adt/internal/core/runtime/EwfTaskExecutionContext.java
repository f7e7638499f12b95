/*
 * Gives one task a view of its parent execution context. Its resource folder, task_ plus the task
 * id, is resolved through the parent context, and ensureDir is called on it during construction.
 * Task variables are written under this task's id, while services and the stopping flag come from
 * the parent. Expression evaluation uses the expression support service, looked up on each call.
 * The static listResources overloads list a task's folder without an instance, from either a
 * context or an environment plus execution id.
 */
package com.garnolor.adt.internal.core.runtime;

import com.garnolor.adt.core.IEwfEnvironment;
import com.garnolor.adt.core.IEwfExecutionContext;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.expression.IEwfExpressionSupport;
import com.garnolor.adt.internal.sql.EwfSqlCommandData;
import com.garnolor.adt.tools.EwfFileTools;
import com.garnolor.adt.variables.EwfExpressionTools;
import com.garnolor.adt.variables.IEwfVariableSupport;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.AssertUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of task execution context
 *
 */
public class EwfTaskExecutionContext implements IEwfTaskExecutionContext {
    /** prefix of task resources folder */
    private static final String TASK_RES_PREFIX = "task_";
    /** resource folder file filter */
    private static final FilenameFilter RESOURCES_FILTER = new FilenameFilter() {
        // Skips names that start with a dot, so a folder holding a.csv and .lock lists only a.csv.
        // A null name is rejected as well.
        @Override
        public boolean accept(File dir, String name) {
            return name != null && !name.startsWith(".");
        }
    };
    private final IEwfExecutionContext execContext;
    private final IEwfVariableSupport vSupport;
    private final String taskId;
    /**
     * Set only in the constructor; every instance resource lookup resolves against it.
     */
    private File resRoot;

    /**
     * Creates new instance
     * @param execContext parent execution context
     * @param taskId task id
     */
    public EwfTaskExecutionContext(IEwfExecutionContext execContext, String taskId) {
        this.execContext = execContext;
        this.taskId = taskId;
        // The variable support is fetched once here, whereas the evaluate methods look up their
        // service on every call.
        this.vSupport = execContext.getService(IEwfVariableSupport.class);

        resRoot = resolveResourcesRoot(execContext, taskId);
        EwfFileTools.ensureDir(resRoot);
    }

    @Override
    public File resolveResourceFile(String fileName) {
        return FilesystemUtils.combineFileNames(resRoot, fileName);
    }

    @Override
    public IEwfExecutionContext getExecutionContext() {
        return execContext;
    }

    @Override
    public void setTaskVariable(String name, VarValue value) {
        // The task id goes in as the step id argument of the parent support, so the value is
        // stored under this task.
        vSupport.setTaskVariable(taskId, name, value);
    }

    @Override
    public <T> T getService(Class<T> interfaceClass) {
        return execContext.getService(interfaceClass);
    }

    @Override
    public File[] listResources() {
        return listResources(resRoot);
    }

    private static File[] listResources(File resRoot) {
        // A missing folder gives an empty array, not an error. Otherwise entries come in the order
        // listFiles returns them, which the platform does not specify.
        if (!resRoot.exists()) {
            return new File[0];
        }
        List<File> list = new ArrayList<>();
        for (File f : resRoot.listFiles(RESOURCES_FILTER)) {
            list.add(f);
        }
        return list.toArray(new File[list.size()]);
    }

    private static File resolveResourcesRoot(IEwfExecutionContext execContext, String taskId) {
        // For task id load, this resolves task_load through the execution context.
        return execContext.resolveResourceFile(TASK_RES_PREFIX + taskId);

    }
    /**
     * Lists resources in task execution context for given executionId and task
     * @param execContext execution context
     * @param taskId task id
     * @return list of files or file links in execution context
     */
    public static File[] listResources(IEwfExecutionContext execContext, String taskId) {
        final File root = resolveResourcesRoot(execContext, taskId);
        return listResources(root);
    }

    /**
     * Lists resources in task execution context for given executionId and task
     * @param environment environment
     * @param execId execution id
     * @param taskId task id
     * @return list of files or file links in execution context
     */
    public static File[] listResources(IEwfEnvironment environment, String execId, String taskId) {
        // Builds the task_ folder name relative to the environment, after the execution's folder
        // name and the platform separator. For task load, the path ends in task_load.
        final String path = EwfExecutionContext.makeExecutionResFolderName(execId) + File.separator + TASK_RES_PREFIX + taskId;
        final File root = environment.resolveResourceFile(path);
        return listResources(root);
    }

    @Override
    public EwfSqlCommandData evaluateEwfSemiExpressionToSql(String expression) {
        // No output parameter types are given, so null is passed on.
        return evaluateEwfSemiExpressionToSql(expression, null);
    }

    @Override
    public EwfSqlCommandData evaluateEwfSemiExpressionToSql(String expression, Map<String, RuntimeDataType> outputParamDataTypes) {

        IEwfExpressionSupport eSupport = getService(IEwfExpressionSupport.class);
        // The service may be absent, and this check reports that with the given message instead of
        // passing null to the tools.
        AssertUtil.assertNotNull(eSupport, "cannot locate expression support");

        return EwfExpressionTools.evaluateSemiExpressionToSqlData(expression, eSupport, outputParamDataTypes);
    }

    @Override
    public String evaluateEwfSemiExpressionToString(String expression, boolean unixStyle) {
        IEwfExpressionSupport eSupport = getService(IEwfExpressionSupport.class);
        AssertUtil.assertNotNull(eSupport, "cannot locate expression support");

        return EwfExpressionTools.evaluateSemiExpressionToString(expression, eSupport, unixStyle);
    }

    @Override
    public VarValue evaluateExpression(String expression) {
        IEwfExpressionSupport eSupport = getService(IEwfExpressionSupport.class);
        AssertUtil.assertNotNull(eSupport, "cannot locate expression support");

        return EwfExpressionTools.evaluateCommonExpression(expression, eSupport);
    }

    @Override
    public String getTaskId() {
        return taskId;
    }

    @Override
    public boolean isStopping() {
        return execContext.isStopping();
    }
}
