/*
 * Keeps one deferred workflow instance in an XML file and reads it back. store converts the model
 * into a bean and writes it, load parses the file into a bean and converts it back, and remove
 * deletes the file. Each of the three takes the file lock through one static locker and releases
 * it in a finally block. fromFile builds a storage without an id and loads it, so the id comes
 * from the file's contents.
 */
package com.garnolor.adt.runtime.state.storage.fs;

import com.garnolor.adt.model.storage.FileLocker;
import com.garnolor.adt.model.storage.bean.DeferredWorkflowInfoBean;
import com.garnolor.adt.model.storage.tools.FileStorageUtil;
import com.garnolor.adt.model.storage.tools.VariablesConversionUtils;
import com.garnolor.adt.runtime.state.storage.DeferredWorkflowModel;
import com.garnolor.adt.runtime.state.storage.IDeferredWorkflowStorage;
import com.garnolor.adt.tools.EwfFileTools;
import com.garnolor.adt.tools.IOUtils;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * File representation of deferred workflow
 */
public class FileDeferredWorkflowStorage implements IDeferredWorkflowStorage {

    // root tag name of the XML file
    private static final String ROOT_TAG_NAME = "deferredWorkflowInstance";

    public static final String FILE_EXTENSION = "defwf";

    // backing file
    private File file;
    // workflow instance id
    private String instanceId;
    /**
     * Used only by load, to report failures to parse the file or to set up the bean.
     */
    private ILogger logger;

    /**
     * Static, so every storage object goes through the same locker.
     */
    private static final FileLocker fileLocker = new FileLocker();

    public FileDeferredWorkflowStorage(String instanceId, File file, ILogger logger) {
        EwfFileTools.ensureFile(file);
        this.instanceId = instanceId;
        this.file = file;
        this.logger = logger;
    }

    /**
     * Copies the model field by field and converts the variables and task variables to their bean
     * forms. beanToModel does the reverse, so a field added to one must be added to the other or
     * it will not survive a store and load.
     */
    private DeferredWorkflowInfoBean createBean(DeferredWorkflowModel model) {
        DeferredWorkflowInfoBean bean = new DeferredWorkflowInfoBean();
        bean.setWorkflowInstanceId(model.getWorkflowInstanceId());
        bean.setWorkflowId(model.getWorkflowId());
        bean.setEnqueued(model.getEnqueued());
        bean.setForcedResume(model.isForcedResume());
        bean.setResumeId(model.getResumeId());
        bean.setVariables(VariablesConversionUtils.variablesToBeans(model.getVariables()));
        bean.setTaskVariables(VariablesConversionUtils.taskVariablesToBeans(model.getTaskVariables()));
        return bean;
    }

    private DeferredWorkflowModel beanToModel(DeferredWorkflowInfoBean bean) {
        DeferredWorkflowModel model = new DeferredWorkflowModel();
        model.setWorkflowInstanceId(bean.getWorkflowInstanceId());
        model.setWorkflowId(bean.getWorkflowId());
        model.setEnqueued(bean.getEnqueued());
        model.setForcedResume(bean.isForcedResume());
        model.setResumeId(bean.getResumeId());
        model.setVariables(VariablesConversionUtils.beansToVariables(bean.getVariables()));
        model.setTaskVariables(VariablesConversionUtils.beansToTaskVariables(bean.getTaskVariables()));
        return model;
    }

    @Override
    public void store(DeferredWorkflowModel model) throws IOException {
        // Replaces whatever instance id the model carries with this storage's id, so the file
        // records the id this storage was created with or last loaded.
        model.setWorkflowInstanceId(instanceId);  // just in case

        try {
            fileLocker.lockFile(file);
            FileStorageUtil.serializeBeanToXmlFile(createBean(model), file, ROOT_TAG_NAME);
        }
        finally {
            fileLocker.unlockFile(file);
        }
    }

    @Override
    public void remove() throws IOException {
        try {
            fileLocker.lockFile(file);
            // File.delete reports failure by returning false rather than by throwing, so the
            // failure is raised here as an IOException. A file that is already gone also fails at
            // this point.
            if (!file.delete()) {
                throw new IOException("Cannot delete file '" + file.getAbsolutePath() + "'");
            }
        }
        finally {
            fileLocker.unlockFile(file);
        }
    }

    @Override
    public DeferredWorkflowModel load() throws IOException {
        DeferredWorkflowInfoBean bean = new DeferredWorkflowInfoBean();
        InputStream is = null;
        try {
            fileLocker.lockFile(file);
            is = new BufferedInputStream(new FileInputStream(file));
            BeanUtil.setUpBean(bean, is);
            // The id is read from the file and replaces the one given to the constructor; this is
            // how fromFile, which passes null, learns the id.
            this.instanceId = bean.getWorkflowInstanceId();
            return beanToModel(bean);
        }
        catch (SAXException e) {
            logger.fatal("cannot parse file: ", e);
            throw new IllegalStateException("Cannot parse file:", e);
        }
        catch (ReflectionException e) {
            logger.fatal("problem setting up bean:", e);
            throw new IllegalStateException("Problem setting up bean:", e);
        }
        finally {
            // Closes the stream before the lock is released.
            IOUtils.safeStreamClose(is);
            fileLocker.unlockFile(file);
        }
    }

    /**
     * A null id is allowed here because load sets the id from the file's contents before the
     * storage is returned.
     */
    public static FileDeferredWorkflowStorage fromFile(File f, ILogger logger) throws IOException {
        FileDeferredWorkflowStorage storage = new FileDeferredWorkflowStorage(null, f, logger);
        storage.load();
        return storage;
    }

    @Override
    public String getId() {
        return instanceId;
    }

}
