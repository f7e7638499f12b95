/*
 * Defines a workflow task that runs a plan inside the current JVM through ProcessorEngine. The
 * configuration holds the plan path, parameters, path variables and parallelism level, and
 * validate only rejects negative parallelism. The stoppable instance's run does the work in order:
 * it evaluates the plan path, takes a file-system handle from the versioned file system service or
 * the environment, and overlays the task's path variables on it. It then builds and validates the
 * model and runs it with a runner. The runner field is shared between run and stop, so stop can
 * abort the model while run is in progress. The logger and handle are released when run ends.
 */
package com.garnolor.adt.task.exec;

import com.garnolor.adt.core.IEwfEnvironment;
import com.garnolor.adt.core.IEwfExecutionContext;
import com.garnolor.adt.core.IEwfStoppableTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.internal.core.runtime.EwfExpressionProcessingException;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.adt.runtime.config.PathVariableBean;
import com.garnolor.adt.task.base.KeyValueMapping;
import com.garnolor.adt.tools.CombinedLogger;
import com.garnolor.adt.tools.EwfLogTools;
import com.garnolor.adt.tools.TimeCounter;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.annotations.DisableProtocol;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.FileName;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;
import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.environment.IObjectStorageContext;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.internal.modelimpl.PathVariablesChangingFileSystem;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.processor.engine.ProcessorEngine;
import com.garnolor.dqc.processor.internal.runner.RuntimeModel;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.server.services.refreshfs.IVersionedFileSystemService;
import com.garnolor.dqc.server.services.refreshfs.IVfsHandle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@WorkflowTask(
        category = @WorkflowTaskCategory("wf.category.common"),
        largeIcon = "icons/RunDQC.large.png"
)
@DisplayName("wf.label.EwfDqcTask")
public class EwfDqcTask implements IEwfTaskExecutableConfig {
    private String planFile;
    private KeyValueMapping.Parameter[] parameters;
    private PathVariableBean[] pathVariables;
    /**
     * Defaults to 1. validate rejects only negative values, so 0 passes and reaches createRunner
     * unchanged.
     */
    private int parallelismLevel = 1;

    @FileName(extension = "plan,comp", existing = false)
    @DisableProtocol(resource = true)
    @Required
    @DisplayPriority(priority = 1)
    @WorkflowExpression(semiExpression = true)
    public String getPlanFile() {
        return planFile;
    }

    public void setPlanFile(String planFile) {
        this.planFile = planFile;
    }

    @DisplayPriority(priority = 5)
    public int getParallelismLevel() {
        return parallelismLevel;
    }

    public void setParallelismLevel(int parallelismLevel) {
        this.parallelismLevel = parallelismLevel;
    }

    @Expanded
    @DisplayPriority(priority = 10)
    public KeyValueMapping.Parameter[] getParameters() {
        return parameters;
    }

    public void setParameters(KeyValueMapping.Parameter[] planVariables) {
        this.parameters = planVariables;
    }

    @Expanded
    @DisplayPriority(priority = 20)
    public PathVariableBean[] getPathVariables() {
        return pathVariables;
    }

    public void setPathVariables(PathVariableBean[] pathVariables) {
        this.pathVariables = pathVariables;
    }

    @Override
    public void validate(IValidationContext context, PathContext path) {
        if (getParallelismLevel() < 0) {
            context.addMessage(Severity.ERROR, "wf.validate.task.dqcTask.negativeParallelism", new Object[] {getParallelismLevel()},
                    path.addProperty("parallelismLevel"));
        }
    }

    @Override
    public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
        return new EwfDqcTaskExecutableInstance(this, ctx);
    }

    private static class EwfDqcTaskExecutableInstance extends EwfDqcTaskInstanceBase implements IEwfStoppableTaskExecutable {
        private final String planFile;
        private final int parallelismLevel;

        /**
         * Non-null only between createRunner and the inner finally block of run. stop reads it and
         * does nothing while it is null.
         */
        private ProcessorEngine.Runner runner = null;
        /**
         * Null when no versioned file system service is registered. run then falls back to the
         * environment's own file system.
         */
        private IVersionedFileSystemService vfsService;

        private EwfDqcTaskExecutableInstance(EwfDqcTask config, IEwfTaskExecutionContext taskContext) {
            super(config.getParameters(), config.getPathVariables(), taskContext);

            this.planFile = config.getPlanFile();
            this.parallelismLevel = config.getParallelismLevel();
            vfsService = taskContext.getService(IVersionedFileSystemService.class);
        }

        /**
         * Every parameter is put in the map, even one without a value, unlike the separate-process
         * variant, which skips null values. A later parameter with the same name replaces an
         * earlier one. A null variables array gives an empty map.
         */
        private Map<String, String> makeParamsMap(IEwfExecutionContext context)
                throws EwfExpressionProcessingException {
            Map<String, String> map = new HashMap<String, String>();
            if( variables==null )
                return map;
            for(KeyValueMapping.Parameter var: variables) {
                VarValue value = taskContext.evaluateExpression(var.getExpression());
                map.put(var.getName(), value.getStringValue(null));
            }
            return map;
        }

        @Override
        public TaskResult run() throws Exception {
            IEwfExecutionContext execContext = taskContext.getExecutionContext();
            // The plan path is evaluated at run time, so it uses the variable values current at
            // execution.
            String plFile = taskContext.evaluateEwfSemiExpressionToString(planFile, false);

            IMessageResources ress = PluginConfiguration.getInstance().getMessageResources();
            CombinedLogger logger = EwfLogTools.createCombinedLoggers(taskContext);

            ProcessorEngine pe = ProcessorEngine.INSTANCE;
            IEwfEnvironment envir = execContext.getEnvironment();
            IVfsHandle handle;
            if( vfsService!=null )
                handle = vfsService.createFsHandle();
            else {
                IEwfEnvironment env = taskContext.getExecutionContext().getEnvironment();
                // Wraps the environment's file system in a fixed handle, so the dispose in the
                // outer finally applies on both paths.
                handle = new IVfsHandle.FixedFsHandle(env.getFileSystem());
            }
            // The outer try closes the logger and disposes the handle on every exit, including the
            // early returns for an invalid model or a caught error.
            try {
                IModel model = pe.createModel(
                        taskContext.getExecutionContext().resolveConfigFile(plFile),
                        calculateFileSystem(handle),
                        envir.getService(IDatabaseSupport.class) ,
                        envir.getService(IContributedSupportRegistry.class),
                        makeParamsMap(execContext));
                boolean result = false;
                // Cleared before validation, so a stop call during validation or model building
                // finds no runner and returns.
                runner = null;
                try {
                    logger.info("Validating model...");
                    // An invalid model returns a failure before any runner exists, so the inner
                    // finally sees a null runner.
                    if (!validateModel(model, ress, logger)) {
                        return new TaskResult(new EwfRuntimeException("Model is not valid."));
                    }
                    TimeCounter tc = new TimeCounter();
                    logger.info("Creating runtime...");


                    runner = pe.createRunner(model, parallelismLevel, logger, taskContext.getService(IObjectStorageContext.class) );
                    logger.info("Running runtime...");
                    result = runner.run();
                    logger.info("Finished! (" + EwfLogTools.makeTimeSpentMsg(tc) + ")");
                } catch (Throwable t) {
                    String msg = "Error processing task";
                    logger.fatal(msg, t);
                    return new TaskResult(t);
                } finally {
                    // The runner is stopped and cleared on every path, so a stop call after run
                    // has finished does nothing.
                    if( runner!=null )
                        runner.stop();
                    runner = null;
                }
                // A run that completes but reports false becomes a "Task failed." result without
                // any exception.
                if( !result )
                    return new TaskResult(new EwfRuntimeException("Task failed."));
                return TaskResult.OK_RESULT;
            } finally {
                logger.close();
                handle.dispose();
            }
        }

        /**
         * Aborts only when a runner exists, it has a runtime model, and that model is not already
         * exiting. In any other case it returns silently.
         */
        public void stop() {
            if( runner==null )
                return;
            RuntimeModel model = runner.getRuntimeModel();
            if( model==null )
                return;
            if( model.isExiting() )
                return;
            model.abortExecutionManually();
        }

        private boolean validateModel(IModel model, IMessageResources ress, ILogger logger) {
            ModelMessages mm = model.validate();
            // printMessages reports whether an error was seen. The model counts as valid only when
            // none was.
            boolean errorSeen = mm.printMessages(ress, logger);
            return !errorSeen;
        }

        /**
         * Wraps the handle's file system so the task's own path variables apply on top of it.
         */
        private IFileSystem calculateFileSystem(IVfsHandle fsHandle) {
            IFileSystem parentFs = fsHandle.getFileSystem();
            return new PathVariablesChangingFileSystem(parentFs, localPathVarsToMap());
        }

        /**
         * Evaluates each local path variable as a semi-expression into a File, and a later
         * duplicate name overwrites an earlier one. Null pathVars gives an empty map.
         */
        private Map<String, File> localPathVarsToMap() {
            Map<String, File> pvMap = new HashMap<String, File>();
            if(pathVars != null) {
                for(PathVariableBean pv: pathVars) {
                    pvMap.put(pv.getName(),
                            new File(taskContext.evaluateEwfSemiExpressionToString(pv.getValue(), false)));
                }
            }
            return pvMap;
        }
    }

}
