// Stand-in for the host platform's plan engine: the engine is not rebuilt; it checks the plan file and logs what it was given.
package com.garnolor.dqc.processor.engine;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.environment.IObjectStorageContext;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.messages.MessageModelElement;
import com.garnolor.dqc.model.messages.ModelMessage;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.processor.internal.runner.RuntimeModel;
import com.garnolor.dqc.resources.local.IFileSystem;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plain stand-in of the plan engine. A model is valid when its plan file exists; a run logs the
 * plan, its parameters, the file system (with its path variables) and the parallelism level, and
 * succeeds unless the plan file is missing or the run was aborted. No plan step is executed.
 */
public class ProcessorEngine {

    /** Message key of the model error reported for a missing plan file (argument: the path). */
    public static final String MSG_PLAN_NOT_FOUND = "processor.errors.planFileNotFound";

    public static final ProcessorEngine INSTANCE = new ProcessorEngine();

    public IModel createModel(File planFile, IFileSystem fileSystem, IDatabaseSupport databaseSupport,
            IContributedSupportRegistry supportRegistry, Map<String, String> parameters) {
        return new PlanModel(planFile, fileSystem, parameters);
    }

    public Runner createRunner(IModel model, int parallelismLevel, ILogger logger, IObjectStorageContext storageContext) {
        if (!(model instanceof PlanModel)) {
            throw new IllegalArgumentException("Model was not created by this engine: " + model);
        }
        return new Runner((PlanModel) model, parallelismLevel, logger);
    }

    /** Plan model: the plan file, the parameters and the file system it was created with. */
    private static final class PlanModel implements IModel {
        private final File planFile;
        private final IFileSystem fileSystem;
        private final Map<String, String> parameters;

        PlanModel(File planFile, IFileSystem fileSystem, Map<String, String> parameters) {
            this.planFile = planFile;
            this.fileSystem = fileSystem;
            this.parameters = parameters == null ? Collections.<String, String>emptyMap()
                    : new LinkedHashMap<String, String>(parameters);
        }

        @Override
        public ModelMessages validate() {
            ModelMessages messages = new ModelMessages();
            if (planFile == null || !planFile.isFile()) {
                messages.addMessage(new ModelMessage(new MessageModelElement("plan"), Severity.ERROR, MSG_PLAN_NOT_FOUND,
                        new Object[] {planFile == null ? null : planFile.getAbsolutePath()}));
            }
            return messages;
        }
    }

    /** Runs a plan model once; can be stopped. */
    public static class Runner {
        private final PlanModel model;
        private final int parallelismLevel;
        private final ILogger logger;
        private final RuntimeModel runtimeModel = new RuntimeModel();

        private Runner(PlanModel model, int parallelismLevel, ILogger logger) {
            this.model = model;
            this.parallelismLevel = parallelismLevel;
            this.logger = logger;
        }

        /** @return true when the run succeeded */
        public boolean run() {
            logger.info("Plan: " + (model.planFile == null ? null : model.planFile.getAbsolutePath()));
            logger.info("Parameters: " + model.parameters);
            logger.info("File system: " + model.fileSystem);
            logger.info("Parallelism level: " + parallelismLevel);
            try {
                if (runtimeModel.isAborted()) {
                    logger.warn("Plan run aborted.");
                    return false;
                }
                if (model.planFile == null || !model.planFile.isFile()) {
                    logger.fatal("Plan file does not exist: " + (model.planFile == null ? null : model.planFile.getAbsolutePath()));
                    return false;
                }
                logger.info("Plan run finished (stand-in engine: no plan step is executed).");
                return true;
            } finally {
                runtimeModel.exit();
            }
        }

        /** Ends the run; the runtime model reports exiting afterwards. */
        public void stop() {
            runtimeModel.exit();
        }

        public RuntimeModel getRuntimeModel() {
            return runtimeModel;
        }
    }
}
