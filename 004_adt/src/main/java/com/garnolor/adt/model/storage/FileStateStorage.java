/*
 * Keeps one workflow execution state in a single XML file, converting between the persistence
 * model and bean objects that BeanUtil and XmlDomUtil map to and from XML. Every read, write,
 * delete or existence check of the file runs between lockFile and unlockFile on one static
 * FileLocker keyed by absolute path, so instances that point at the same file take turns within
 * the JVM. The model is read lazily and cached, and it is read again when the file's lastModified
 * is newer than the cached timestamp. A file that cannot be parsed is logged and deleted together
 * with its sibling wfinst_ resource folder.
 */
package com.garnolor.adt.model.storage;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.model.persistence.LinkEvaluationModel;
import com.garnolor.adt.model.persistence.TaskPersistModel;
import com.garnolor.adt.model.persistence.WorkflowPersistModel;
import com.garnolor.adt.model.persistence.WorkflowTaskPersistModel;
import com.garnolor.adt.model.storage.bean.HostInfoBean;
import com.garnolor.adt.model.storage.bean.LinkEvaluationBean;
import com.garnolor.adt.model.storage.bean.TaskPersistModelBean;
import com.garnolor.adt.model.storage.bean.WorkflowPersistModelBean;
import com.garnolor.adt.model.storage.bean.WorkflowTaskPersistModelBean;
import com.garnolor.adt.model.storage.tools.FileStorageUtil;
import com.garnolor.adt.model.storage.tools.VariablesConversionUtils;
import com.garnolor.adt.tools.EwfFileTools;
import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.io.filesystem.FileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Implementation of state storage, that uses single file to store data.
 *
 */
public class FileStateStorage implements IStateStorage {

    /** File extension of file used as state storage. */
    public static final String FILE_EXTENSION = "wis";

    /**
     * Execution id read from the stored model; a null id marks the storage invalid for good.
     */
    private String id;

    /**
     * Set only in the constructor and checked first by isValid, so a storage built without an id
     * never becomes valid again.
     */
    private boolean invalid = false;

    private File file;

    private ILogger logger;

    /**
     * Cached model; it is null until first loaded when built through the short constructor, and
     * ensureModel replaces it whenever the file is newer.
     */
    private WorkflowPersistModel model;

    /**
     * Static so that every instance shares one set of locked paths; a locker per instance would
     * not keep two instances on the same file apart.
     */
    private static final FileLocker fileLocker = new FileLocker();

    /**
     * lastModified of the file when the cached model was read, compared against the file in
     * ensureModel to detect outside changes.
     */
    private long stateTimestamp;

    /**
     * Comes from the file name until a model is read, then from the model's workflow id.
     */
    private String workflowName;

    /**
     * Constructs new file storage.
     *
     * @param id id of storage to set.
     * @param file underlying file for storage
     * @param logger logger to log messages to.
     * @param stateTimestamp timestamp of storage.
     */
    public FileStateStorage(String id, File file, ILogger logger, long stateTimestamp) {
        // With a null model, the first loadModel call reads the file.
        this(id, null, file, logger, stateTimestamp);
    }

    /**
     * Constructs new file storage.
     *
     * @param id id of storage to set.
     * @param wpm stored model
     * @param file underlying file for storage
     * @param logger logger to log messages to.
     * @param stateTimestamp timestamp of storage.
     */
    public FileStateStorage(String id, WorkflowPersistModel wpm,  File file, ILogger logger, long stateTimestamp) {
        this.id = id;
        this.file = file;
        this.invalid = id == null;
        this.logger = logger;
        this.model = wpm;
        this.stateTimestamp = stateTimestamp;
        // Without a model, the workflow name is taken from the file through EwfFileTools, so
        // getWorkflowId works without parsing the XML.
        this.workflowName = wpm != null ? wpm.getWorkflowId() : EwfFileTools.extractWorkflowName(file);
    }

    @Override
    public String getId() {
        return this.id;
    }

    /**
     * Creates storage from given file.
     *
     * @param file source of data.
     * @param logger logger to log messages to
     * @return file storage with content taken from given file.
     * @throws IOException if there is error reading from the file.
     */
    public static FileStateStorage fromFile(File file, ILogger logger) throws IOException {
        // The lock is held for the whole parse, so a concurrent store or remove on the same path
        // cannot change the file mid-read.
        try {
            fileLocker.lockFile(file);
            WorkflowPersistModel wpm = loadModelInner(file, logger);
            String execId = null;
            if (wpm != null) {
                execId = wpm.getId();
            }
            // The timestamp is read while still under the lock, so it matches the content just
            // parsed.
            return new FileStateStorage(execId, wpm, file, logger, file.lastModified());
        } finally {
            fileLocker.unlockFile(file);
        }
    }

    /**
     * Parses the XML into a bean, then copies the bean into a fresh model and calls markAllClean
     * on it. On a SAXException or ReflectionException the file is removed and the new model is
     * returned instead of null. Callers must hold the file lock.
     */
    private static WorkflowPersistModel loadModelInner(File file, ILogger logger) throws IOException {
        WorkflowPersistModel model = new WorkflowPersistModel();
        // The stream is opened before the try, so a missing or unreadable file throws IOException
        // straight to the caller and the invalid-file handling does not run.
        InputStream fis = new BufferedInputStream(new FileInputStream(file));
        WorkflowPersistModelBean modelBean = new WorkflowPersistModelBean();
        try {
            Element root = XmlDomUtil.createRootElementFromStream(fis);
            BeanUtil.setUpBean(modelBean, root);
            setupModelFromBean(model, modelBean);
            model.markAllClean();
        } catch (SAXException e) {
            handleInvalidFile(file, logger);
            return model;
        } catch (ReflectionException e) {
            handleInvalidFile(file, logger);
            return model;
        } finally {
            FileStorageUtil.safeStreamClose(fis);
        }
        return model;
    }

    private static WorkflowPersistModel handleInvalidFile(File file, ILogger logger) {
        logger.warn("Cannot parse state model from file " + file.getName()
                    + ", file and resource folder will be deleted.");
        deleteResourceFolder(file, logger);
        file.delete();
        return null;
    }

    private static void deleteResourceFolder(File file, ILogger logger) {
        // The greedy prefix ties the digits to the last underscore before the extension. For
        // "flow_a_42.wis", group 2 is "42", so the folder "wfinst_42" next to the file is deleted.
        // find() also matches names with extra trailing text.
        Pattern p = Pattern.compile("(.*_)(\\d+)(\\." + FILE_EXTENSION + ")");
        Matcher m = p.matcher(file.getName());
        if (m.find()) {
            File wfinstDir = FilesystemUtils.combineFileNames(file.getParentFile(), "wfinst_" + m.group(2));
            if (wfinstDir.exists()) {
                try {
                    FileUtil.deleteDir(wfinstDir, true);
                } catch (IOException e) {
                    // A failed folder delete is only logged, so parse recovery goes on and the
                    // state file is still deleted.
                    logger.warn("Cannot delete resource folder: " + e.getMessage());
                }
            }
        }

    }

    /**
     * Reads again when nothing is cached or the file is newer. With a cached timestamp of 1000 and
     * a file lastModified of 2000, the model, timestamp and workflow name are all replaced. The
     * instance monitor guards these fields, and the file lock guards the read.
     */
    private synchronized void ensureModel() throws IOException {
        if (model == null || stateTimestamp < file.lastModified()) {
            try {
                fileLocker.lockFile(file);
                model = loadModelInner(file, logger);
                stateTimestamp = file.lastModified();
                workflowName = model.getWorkflowId();
            } finally {
                fileLocker.unlockFile(file);
            }
        }
    }

    @Override
    public synchronized WorkflowPersistModel loadModel() {
        try {
            ensureModel();
        } catch (IOException e) {
            throw new WrappingRuntimeException(e);
        }
        return model;
    }

    @Override
    public void store(WorkflowPersistModel wpm) throws IOException {
        try {
            WorkflowPersistModel model = wpm.makeCopy();
            WorkflowPersistModelBean bean = serializeModelToBean(model);
            fileLocker.lockFile(file);
            EwfFileTools.ensureFile(file);
            FileStorageUtil.serializeBeanToXmlFile(bean, file, "WorkflowInstanceState");
        } finally {
            fileLocker.unlockFile(file);
        }
    }

    @Override
    /**
     * Removes underlying storage file.
     *
     * @throws IOException if removal cannot be performed.
     */
    public void remove() throws IOException {
        // A storage without a file has nothing to delete and returns quietly.
        if (file == null) {
            return;
        }
        try {
            fileLocker.lockFile(file);
            // An already missing file is not an error; only a delete that fails raises
            // IOException. The wfinst_ resource folder is left in place.
            if (file.exists()) {
                boolean deleted = file.delete();
                if (!deleted) {
                    throw new IOException("Cannot delete file '" + file.getAbsolutePath() + "'");
                }
            }
        } finally {
            fileLocker.unlockFile(file);
        }
    }

    @Override
    public boolean isValid() {
        // The existence check runs under the lock, so it waits for any store or remove on the same
        // path that is in progress.
        if (invalid || file == null) {
            return false;
        }
        try {
            fileLocker.lockFile(file);
            return file.exists();
        } finally {
            fileLocker.unlockFile(file);
        }
    }

    /**
     * Copies the fields shared by workflow tasks and compensation entries; setupSimpleTask is its
     * reverse.
     */
    private void setupBaseTask(TaskPersistModelBean bean, TaskPersistModel model) {
        bean.setId(model.getId());
        bean.setStarted(model.getStarted());
        bean.setStopped(model.getStopped());
        bean.setState(model.getState());
        bean.setException(model.getException());
    }

    private WorkflowTaskPersistModelBean createTaskBean(WorkflowTaskPersistModel model) {
        WorkflowTaskPersistModelBean bean = new WorkflowTaskPersistModelBean();
        setupBaseTask(bean, model);
        TaskPersistModel[] comps = model.getCompensationStates();
        List<TaskPersistModelBean> cList = new ArrayList<TaskPersistModelBean>();
        // When the model has no compensation array, the bean's array is left unset; an empty array
        // is written as an empty array.
        if (comps != null) {
            for (TaskPersistModel tpm : comps) {
                TaskPersistModelBean tb = new TaskPersistModelBean();
                setupBaseTask(tb, tpm);
                cList.add(tb);
            }
            bean.setCompensationStates(cList.toArray(new TaskPersistModelBean[cList.size()]));
        }
        return bean;
    }

    private WorkflowPersistModelBean serializeModelToBean(WorkflowPersistModel model) {
        WorkflowPersistModelBean bean = new WorkflowPersistModelBean();
        bean.setId(model.getId());
        bean.setForcedResume(model.isForcedResume());
        bean.setDetails(model.getDetails());
        bean.setResumedId(model.getResumedId());
        bean.setStarted(model.getStarted());
        bean.setState(model.getState());
        bean.setFinalState(model.getFinalState());
        bean.setStopped(model.getStopped());
        bean.setWfTimestamp(model.getWfTimestamp());
        bean.setWorkflowId(model.getWorkflowId());
        bean.setConfigChanged(model.isConfigChanged());
        // Host info is written only if a name or address is present, so a port set on its own is
        // not stored.
        if (model.getHostName() != null || model.getHostAddress() != null) {
            HostInfoBean hostInfo = new HostInfoBean();
            hostInfo.setHostName(model.getHostName());
            hostInfo.setHostAddress(model.getHostAddress());
            hostInfo.setHostPort(model.getHostPort());
            bean.setHostInfo(hostInfo);
        }

        WorkflowTaskPersistModel[] tasks = model.getTasks();

        List<WorkflowTaskPersistModelBean> tBeans = new ArrayList<WorkflowTaskPersistModelBean>();
        // A null task or link array is written as an empty array, so the XML always holds these
        // elements.
        if (tasks != null) {
            for (WorkflowTaskPersistModel task : tasks) {
                tBeans.add(createTaskBean(task));
            }
        }
        bean.setTasks(tBeans.toArray(new WorkflowTaskPersistModelBean[tBeans.size()]));
        bean.setTaskVariables(VariablesConversionUtils.taskVariablesToBeans(model.getTaskVariables()));
        bean.setWfVariables(VariablesConversionUtils.variablesToBeans(model.getWfVariables()));
        LinkEvaluationModel[] linkModels = model.getLinkEvaluations();
        List<LinkEvaluationBean> linkBeans = new ArrayList<LinkEvaluationBean>();
        if (linkModels != null) {
            for (LinkEvaluationModel lem : linkModels) {
                linkBeans.add(createLinkBean(lem));
            }
        }
        bean.setLinkEvaluations(linkBeans.toArray(new LinkEvaluationBean[linkBeans.size()]));
        return bean;
    }

    private LinkEvaluationBean createLinkBean(LinkEvaluationModel link) {
        return new LinkEvaluationBean(link.getFrom(), link.getTo(), link.getState());
    }

    /**
     * Reverse of setupBaseTask, used both for workflow tasks and for their compensation entries.
     */
    private static void setupSimpleTask(TaskPersistModel task, TaskPersistModelBean bean) {
        task.setId(bean.getId());
        task.setStarted(bean.getStarted());
        task.setStopped(bean.getStopped());
        task.setState(bean.getState());
        task.setException(bean.getException());
    }

    private static void setupTasks(WorkflowPersistModel model, WorkflowTaskPersistModelBean[] beans) {
        // A file with no tasks element leaves the model's tasks as they were.
        if (beans == null) {
            return;
        }
        List<WorkflowTaskPersistModel> wModels = new ArrayList<WorkflowTaskPersistModel>();
        for (WorkflowTaskPersistModelBean bean : beans) {
            WorkflowTaskPersistModel task = new WorkflowTaskPersistModel();
            setupSimpleTask(task, bean);
            TaskPersistModelBean[] compTasks = bean.getCompensationStates();
            if (compTasks != null) {
                List<TaskPersistModel> cModels = new ArrayList<TaskPersistModel>();
                for (TaskPersistModelBean b : compTasks) {
                    TaskPersistModel tpm = new TaskPersistModel();
                    setupSimpleTask(tpm, b);
                    cModels.add(tpm);
                }
                task.setCompensationStates(cModels.toArray(new TaskPersistModel[cModels.size()]));
            }
            wModels.add(task);
        }
        model.setTasks(wModels.toArray(new WorkflowTaskPersistModel[wModels.size()]));
    }

    private static void setupLinks(WorkflowPersistModel model, LinkEvaluationBean[] beans) {
        if (beans == null) {
            return;
        }
        for (LinkEvaluationBean bean : beans) {
            // Links are added one by one in file order through addLinkEvaluation rather than set
            // as an array.
            model.addLinkEvaluation(bean.getSourceId(), bean.getTargetId(), bean.getEvaluation());
        }
    }

    /**
     * Reverse of serializeModelToBean; host fields keep the model's defaults when the file has no
     * host info.
     */
    private static void setupModelFromBean(WorkflowPersistModel model, WorkflowPersistModelBean bean) {
        model.setId(bean.getId());
        model.setForcedResume(bean.isForcedResume());
        model.setDetails(bean.getDetails());
        model.setResumedId(bean.getResumedId());
        model.setStarted(bean.getStarted());
        model.setState(bean.getState());
        model.setFinalState(bean.getFinalState());
        model.setStopped(bean.getStopped());
        model.setWfTimestamp(bean.getWfTimestamp());
        model.setWorkflowId(bean.getWorkflowId());
        model.setConfigChanged(bean.isConfigChanged());
        HostInfoBean hostInfo = bean.getHostInfo();
        if (hostInfo != null) {
            model.setHostName(hostInfo.getHostName());
            model.setHostAddress(hostInfo.getHostAddress());
            model.setHostPort(hostInfo.getHostPort());
        }

        setupTasks(model, bean.getTasks());
        model.setWfVariables(VariablesConversionUtils.beansToVariables(bean.getWfVariables()));
        model.setTaskVariables(VariablesConversionUtils.beansToTaskVariables(bean.getTaskVariables()));
        setupLinks(model, bean.getLinkEvaluations());
    }

    @Override
    public long getTimestamp() {
        // Time of the last read, or the constructor's value; store does not change it.
        return stateTimestamp;
    }

    @Override
    public String getWorkflowId() {
        return workflowName;
    }

    @Override
    public void markResumed() {
        // loadModel may read the file again first. The status is set on the cached model, and
        // store then writes a copy. A write failure is rethrown as IllegalStateException because
        // this interface method declares no exceptions.
        WorkflowPersistModel model = loadModel();
        model.setState(EwfExecutionStatus.RESUMED);
        try {
            this.store(model);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

}
