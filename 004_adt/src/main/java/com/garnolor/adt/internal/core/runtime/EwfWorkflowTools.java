/*
 * Builds workflow executions from a workflow file, either as a fresh run or as a resume from a
 * saved state file, and offers helpers for task lookup, expression compilation and reading
 * persisted variables. Both create methods load the workflow and build an execution context that
 * carries an invocation service. They validate the model, abort when validation printed errors,
 * and return an ExecutionSetup whose thread is created but not started. The resume path first
 * loads the persisted model, checks it with isModelCompatible and picks the tasks to restart with
 * findResumableTaskIds, which relies on the static state sets. Execution ids come from generateId,
 * which joins a timestamp with a counter shared across the class.
 */
package com.garnolor.adt.internal.core.runtime;

import com.garnolor.adt.config.EwfVariables;
import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.core.EwfResumeInfo;
import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.adt.core.EwfWorkflowLoader;
import com.garnolor.adt.core.IEwfEnvironment;
import com.garnolor.adt.core.IEwfExecution;
import com.garnolor.adt.core.IEwfExecutionContext;
import com.garnolor.adt.core.IEwfExecutionWorkflow;
import com.garnolor.adt.core.IEwfLink;
import com.garnolor.adt.core.IEwfTask;
import com.garnolor.adt.expression.EwfGetPathVariableFunctorFactory;
import com.garnolor.adt.expression.EwfGetTaskVariableFunctorFactory;
import com.garnolor.adt.expression.EwfTaskStateFunctorFactory;
import com.garnolor.adt.internal.core.model.validation.EwfExecutionWorkflowModelValidator;
import com.garnolor.adt.internal.core.model.validation.EwfValidationContext;
import com.garnolor.adt.internal.core.model.validation.IEwfValidationContext;
import com.garnolor.adt.model.persistence.BaseWorkflowInstancePersister;
import com.garnolor.adt.model.persistence.TaskPersistModel;
import com.garnolor.adt.model.persistence.WorkflowPersistModel;
import com.garnolor.adt.model.persistence.WorkflowTaskPersistModel;
import com.garnolor.adt.model.storage.FileStateStorage;
import com.garnolor.adt.model.storage.IStateStorage;
import com.garnolor.adt.model.storage.tools.StoredModelChecker;
import com.garnolor.adt.resources.AdtResourcesProvider;
import com.garnolor.adt.runtime.IWorkflowInvocationService;
import com.garnolor.adt.runtime.ProcessorWorkflowInvocationService;
import com.garnolor.adt.tools.EwfProgressConsoleMonitor;
import com.garnolor.adt.tools.EwfSystemTools;
import com.garnolor.adt.variables.IEwfVariableSupport;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.logging.config.LoggingConfigImpl;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.CaseInsensitiveSet;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.expressions.compile.GeneralExpressionCompiler;
import com.garnolor.dqc.expressions.compile.IGeneralExpressionCompiler;
import com.garnolor.dqc.model.messages.ModelMessages;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class EwfWorkflowTools {
  /**
   * SimpleDateFormat is not thread-safe, so it is only used inside the synchronized generateId.
   */
  private static final SimpleDateFormat TIME_BASED_ID_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_S");

  /**
   * Counter appended to every id, so two ids formatted in the same millisecond still differ; it is
   * shared by all callers in the JVM and never reset.
   */
  private static AtomicInteger next_id = new AtomicInteger(0);

  /**
   * Resolved once at class load from the EWFThreadSlots system parameter, so later changes to that
   * parameter are not seen.
   */
  public final static int THREAD_SLOTS_COUNT = EwfSystemTools.getIntegerSystemParameter("EWFThreadSlots", 3, 3, 30);
  /**
   * Workflow states from which a resume is attempted; any other stored state makes
   * findResumableTaskIds return empty resume info.
   */
  private final static Set<EwfExecutionStatus> RESUMABLE_WF_STATES = new HashSet<EwfExecutionStatus>();
  /**
   * Task states that are restarted on resume no matter what their prerequisites are.
   */
  private final static Set<EwfTaskStatus> RESUMABLE_TASK_STATES = new HashSet<EwfTaskStatus>();
  /**
   * States that every prerequisite of a WAITING task must be in for that task to be re-evaluated
   * rather than left waiting.
   */
  private static final Set<EwfTaskStatus> WAIT_PRE_EVAL_STATES = new HashSet<EwfTaskStatus>();
  /**
   * Same as WAIT_PRE_EVAL_STATES plus FINISHED_FAILURE, used when the workflow continues on
   * failure, since a failed prerequisite is then final.
   */
  private static final Set<EwfTaskStatus> WAIT_PRE_EVAL_STATES_CONTINUE = new HashSet<EwfTaskStatus>();

  static {
    RESUMABLE_WF_STATES.add(EwfExecutionStatus.RUNNING);
    RESUMABLE_WF_STATES.add(EwfExecutionStatus.STOPPING);
    RESUMABLE_WF_STATES.add(EwfExecutionStatus.FINISHED_FAILURE);
    RESUMABLE_WF_STATES.add(EwfExecutionStatus.FINISHED_STOP);

    RESUMABLE_TASK_STATES.add(EwfTaskStatus.UNKNOWN);
    RESUMABLE_TASK_STATES.add(EwfTaskStatus.RUNNING);
    RESUMABLE_TASK_STATES.add(EwfTaskStatus.IN_QUEUE);

    WAIT_PRE_EVAL_STATES.add(EwfTaskStatus.FINISHED_OK);
    WAIT_PRE_EVAL_STATES.add(EwfTaskStatus.SKIPPED);
    WAIT_PRE_EVAL_STATES.add(EwfTaskStatus.SKIPPED_FAILURE);

    WAIT_PRE_EVAL_STATES_CONTINUE.addAll(WAIT_PRE_EVAL_STATES);
    WAIT_PRE_EVAL_STATES_CONTINUE.add(EwfTaskStatus.FINISHED_FAILURE);
  }


  /**
   * Builds a resumed execution without starting it. It throws IllegalStateException when the state
   * file does not match the workflow, holds no resumable task or yields validation errors. With a
   * null outFile no persister is created, so the resumed run saves no state.
   */
  public static EwfWorkflowTools.ExecutionSetup createWorkflowResumeThread(String threadName, IEwfEnvironment environment, File workflowFile, File resumeStateFile, File outFile,
          Map<String, VarValue> variables, boolean forcedResume, boolean logToConsole, final Boolean[] startLock
          ) throws Exception {
    ILogger logger = new LoggingConfigImpl().createLogger();

    FileStateStorage storage = FileStateStorage.fromFile(resumeStateFile, logger);

    WorkflowPersistModel model = storage.loadModel();

    // Runs before the compatibility and resumability checks, so both decide on the states as
    // updated here.
    StoredModelChecker.updateStoredModelStates(model);

    IEwfExecutionWorkflow workflow = EwfWorkflowLoader.load(null, workflowFile);

    // The workflow file's modification time must match the timestamp stored in the model (to the
    // second), so editing the workflow after the state was saved blocks the resume.
    if(!isModelCompatible(model, workflow, new Date(workflowFile.lastModified()))) {
      throw new IllegalStateException("Given state file does not seem to be compatible with specified workflow");
    }

    EwfResumeInfo ri = findResumableTaskIds(model, workflow);

    if(!ri.isResumable()) {
      throw new IllegalStateException("Given state file does not contain any resumable tasks.");
    }

    // Only ever sets the flag; passing false leaves the resume info as it was built.
    if(forcedResume) {
      ri.setForcedResume(true);
    }

    String execId = generateId();

    // Task variables saved in the state file are restored into the new context, while
    // workflow-level variables come only from the variables argument.
    EwfExecutionContext execContext = new EwfExecutionContext(execId, workflowFile.getName(), environment, variables, readTaskVariablesFromModel(model.getTaskVariables()), workflow.getFinalStateCondition());
    execContext.registerService(IWorkflowInvocationService.class, new ProcessorWorkflowInvocationService(environment));

    BaseWorkflowInstancePersister persister = null;
    if(outFile != null) {
      // Resumed state is written to outFile under the new execution id rather than the id stored
      // in the loaded model.
      FileStateStorage outState = new FileStateStorage(execId, outFile, logger, -1L);
      persister = new SimpleWorkflowInstancePersister(outState, workflow, workflowFile);
    }
    final EwfExecution exec = new EwfExecution(workflow, workflow.getWorkflowId(), ri, execContext, persister);


    IEwfValidationContext valContext = new EwfValidationContext(execContext);
    EwfExecutionWorkflowModelValidator validator = new EwfExecutionWorkflowModelValidator(workflow);
    validator.validate(valContext);
    validator.validateAtRuntime(valContext);
    validator.validateServerTasks(valContext);
    // A true result from printValidationResults is treated as errors present, which stops the
    // setup before any thread exists.
    if(printValidationResults(valContext.getMessages())) {
      throw new IllegalStateException("Configuration has errors, exiting.");
    }

    if(!ri.isResumable()) {
      throw new IllegalStateException("There are no resumable nodes in the result info");
    }

    System.out.println("Resuming on nodes: ");
    for(String nName : ri.getResumables()) {
      System.out.println(nName);
    }


    // Created before the thread exists, so it is attached to exec before exec.run can start.
    if(logToConsole) {
      new EwfProgressConsoleMonitor(exec);
    }
    // The thread is not started; the caller must start getThread(). If startLock is given, its
    // first element is set to true and waiters are notified just before exec.run, so a caller
    // waiting on the lock wakes once the thread is running.
    ExecutionSetup es = new ExecutionSetup(exec, new Thread(new Runnable() {
      @Override
      public void run() {
        if(startLock != null) {
          synchronized (startLock) {
            startLock[0] = true;
            startLock.notifyAll();
          }
        }
        exec.run();
      }
    }));
    return es;
  }

  /**
   * The formatted local time with milliseconds is followed by the counter, so successive calls end
   * in 1, 2, 3 and so on, even within one millisecond.
   */
  synchronized public static String generateId() {
    return TIME_BASED_ID_FORMAT.format(new Date()) + next_id.incrementAndGet();
  }

  /**
   * Builds a fresh run without starting it. Unlike the resume path, the thread is named
   * threadName, and validation errors raise EwfConfigException. State is persisted only when
   * stateFile is non-null.
   */
  public static EwfWorkflowTools.ExecutionSetup createWorkflowRunThread(String threadName, IEwfEnvironment environment, File workflowFile, File stateFile,
          Map<String, VarValue> variables, boolean logToConsole, final Boolean[] startLock
          ) throws Exception {
    ILogger logger = new LoggingConfigImpl().createLogger();


    IEwfExecutionWorkflow workflow = EwfWorkflowLoader.load(null, workflowFile);

    String execId = generateId();
    // No stored task variables are passed, since a fresh run has no saved state to restore.
    IEwfExecutionContext execContext = new EwfExecutionContext(execId, workflowFile.getName(), environment, variables, null, workflow.getFinalStateCondition());
    execContext.registerService(IWorkflowInvocationService.class, new ProcessorWorkflowInvocationService(environment));

    IEwfValidationContext valContext = new EwfValidationContext(execContext);
    EwfExecutionWorkflowModelValidator validator = new EwfExecutionWorkflowModelValidator(workflow);
    validator.validate(valContext);
    validator.validateAtRuntime(valContext);
    validator.validateServerTasks(valContext);
    if(printValidationResults(valContext.getMessages())) {
      throw new EwfConfigException("Configuration contains errors, exiting", null);
    }

    BaseWorkflowInstancePersister persister = null;
    if(stateFile != null) {
      FileStateStorage storage = new FileStateStorage(execId, stateFile, logger, -1L);
      persister = new SimpleWorkflowInstancePersister(storage, workflow, workflowFile);
    }
    // Passes null where the resume path passes its EwfResumeInfo.
    final EwfExecution exec = new EwfExecution(workflow, workflow.getWorkflowId(), null, execContext, persister);

    if(logToConsole) {
      new EwfProgressConsoleMonitor(exec);
    }
    ExecutionSetup es = new ExecutionSetup(exec, new Thread(new Runnable() {
      @Override
      public void run() {
        if(startLock != null) {
          synchronized (startLock) {
            startLock[0] = true;
            startLock.notifyAll();
          }
        }
        exec.run();
      }
    }, threadName));
    return es;
  }

  /**
   * Linear search over top-level tasks, checking each task before its compensation tasks (one
   * level deep only), with an exact case-sensitive match. It returns null when nothing matches. id
   * must be non-null, because id.equals is called on it.
   */
  public static IEwfTask findTaskById(String id, IEwfExecutionWorkflow workflow) {
    for(IEwfTask task : workflow.getTasks()) {
      if(id.equals(task.getId())) {
        return task;
      }
      IEwfTask[] compTasks = task.getCompensationTasks();
      if(compTasks != null) {
        for(IEwfTask cTask : compTasks) {
          if(cTask.getId().equals(id)) {
            return cTask;
          }
        }
      }
    }

    return null;
  }

  /**
   * The compiler resolves plain variable names from support through VariableSourceProvider and
   * gains the task-state, task-variable and path-variable functors.
   */
  public static IGeneralExpressionCompiler createExpressionCompiler(IEwfVariableSupport support) {
    IGeneralExpressionCompiler compiler = GeneralExpressionCompiler.createCompiler(new VariableSourceProvider(support));
    compiler.registerFunctorFactory(new EwfTaskStateFunctorFactory());
    compiler.registerFunctorFactory(new EwfGetTaskVariableFunctorFactory());
    compiler.registerFunctorFactory(new EwfGetPathVariableFunctorFactory());
    return compiler;
  }


  /**
   * Prints every message through a fresh StdOutLogger and returns printMessages' result, which
   * both create methods treat as errors present.
   */
  public static boolean printValidationResults(ModelMessages messages) {
    IMessageResources resources = AdtResourcesProvider.getProvider();
    return messages.printMessages(resources, new StdOutLogger());
  }

  /**
   * Maps each declared input variable name to an empty string value, so duplicate names collapse
   * to one entry; with no definitions the map is empty.
   */
  public static Map<String, VarValue> populateConfigVariables(IEwfExecutionWorkflow workflow) {
    Map<String, VarValue> map = new HashMap<String, VarValue>();
    if(workflow.getInputVariableDefinitions() != null) {
      EwfVariables.EwfInputVariable[] inputVars = workflow.getInputVariableDefinitions();
      for(EwfVariables.EwfInputVariable inVar : inputVars) {
        map.put(inVar.getName(), new VarValue(""));
      }
    }
    return map;
  }

  /**
   * Reads the EWFHistoryDepth system parameter, passing 15, 10 and the caller's maxValue on to
   * EwfSystemTools.
   */
  public final static int resolveStateHistoryLimit(int maxValue) {
    return EwfSystemTools.getIntegerSystemParameter("EWFHistoryDepth", 15, 10, maxValue);
  }

  /**
   * Tasks in RESUMABLE_TASK_STATES are restarted, and failed tasks are restarted unless the
   * workflow continues on failure. Example with continueOnFailure false: A FINISHED_OK, B WAITING
   * on A, C RUNNING gives C resumable and B re-evaluated with {A=FINISHED_OK}. If A were
   * FINISHED_FAILURE, A becomes resumable and B is left out of both lists.
   */
  public static EwfResumeInfo findResumableTaskIds(WorkflowPersistModel model, IEwfExecutionWorkflow workflow) {
    EwfExecutionStatus execState = model.getState();
    EwfResumeInfo ri = new EwfResumeInfo(model.getId());
    // A model without a stored state yields resume info with nothing to resume.
    if(execState == null) {
      return ri;
    }
    if(!RESUMABLE_WF_STATES.contains(model.getState())) {
      return ri;
    }

    boolean continueOnFailure = workflow.continueOnFailure();

    List<String> waiting = new ArrayList<String>();

    WorkflowTaskPersistModel[] tasks = model.getTasks();
    for(TaskPersistModel taskState : tasks) {
      EwfTaskStatus status = taskState.getState();

      if(RESUMABLE_TASK_STATES.contains(status)) {
        ri.addResumable(taskState.getId());
      } else if(EwfTaskStatus.FINISHED_FAILURE.equals(status) && !continueOnFailure) {
        ri.addResumable(taskState.getId());
      } else if(EwfTaskStatus.WAITING.equals(status)) {
        waiting.add(taskState.getId());
      }
    }
    // waiting tasks without prerequisites are resumed; the others are re-evaluated once all prerequisite tasks are in an allowed state
    for(String waitId : waiting) {
      IEwfTask task = findTaskById(waitId, workflow);

      IEwfLink[] pre = task.getPrerequisities();
      if(pre == null || pre.length == 0) {
        ri.addResumable(task.getId());
        continue;
      }
      boolean allAcceptable = true;
      HashMap<String, EwfTaskStatus> preStates = new HashMap<String, EwfTaskStatus>();
      for(IEwfLink link : pre) {
        IEwfTask preTask = link.getSource();
        // A prerequisite that will be rerun keeps this task waiting, so it is added to neither
        // list.
        if(ri.hasResumable(preTask.getId())) {
          allAcceptable = false;
          break;
        }
        EwfTaskStatus status = model.findTaskModel(preTask.getId()).getState();
        Set<EwfTaskStatus> allowedStates = WAIT_PRE_EVAL_STATES;
        if(continueOnFailure) {
          allowedStates = WAIT_PRE_EVAL_STATES_CONTINUE;
        }
        if(!allowedStates.contains(status)) {
          allAcceptable = false;
          break;
        }
        // Prerequisite statuses are recorded, so the waiting task's links can be re-evaluated
        // against them.
        preStates.put(preTask.getId(), status);
      }
      if(allAcceptable) {
        ri.addReevaluate(task.getId(), preStates);
      }
    }
    return ri;
  }

  /**
   * Returns false when either timestamp is missing, when the times differ after truncation to
   * whole seconds, or when the task counts differ. Otherwise every workflow task id must appear
   * among the stored ids, ignoring case. For example, times of 12:00:00.900 and 12:00:00.100 count
   * as equal. Only top-level tasks are compared, not compensation tasks.
   */
  public static boolean isModelCompatible(WorkflowPersistModel wpm, IEwfExecutionWorkflow execWorkflow, Date wfLastModified) {
    if(wfLastModified == null || wpm.getWfTimestamp() == null) {
      return false;
    }
    Date dateWf = DateUtil.dateTrunc(wfLastModified, Calendar.SECOND);
    Date dateInst = DateUtil.dateTrunc(wpm.getWfTimestamp(), Calendar.SECOND);

    if(!dateWf.equals(dateInst)) {
      return false;
    }

    IEwfTask[] wTasks = execWorkflow.getTasks();
    int wTasksSize = wTasks != null ? wTasks.length : 0;

    TaskPersistModel[] pTasks = wpm.getTasks();
    int pTasksSize = pTasks != null ? pTasks.length : 0;

    if(pTasksSize != wTasksSize) {
      return false;
    }
    // Both sides empty counts as compatible, so no id comparison is needed.
    if(pTasksSize == 0) {
      return true;
    }

    Set<String> storedIds = new CaseInsensitiveSet();
    for(TaskPersistModel wtps : pTasks) {
      storedIds.add(wtps.getId());
    }

    for(IEwfTask task : wTasks) {
      if(!storedIds.contains(task.getId())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Groups stored task variables by task name; a later entry with the same task and variable name
   * replaces the earlier one. Null or empty input gives an empty map.
   */
  public static Map<String, Map<String, VarValue>> readTaskVariablesFromModel(WorkflowPersistModel.TaskVariableModel[] taskVars) {
    Map<String, Map<String, VarValue>> map = new HashMap<String, Map<String, VarValue>>();

    if(taskVars != null && taskVars.length > 0) {
      for(WorkflowPersistModel.TaskVariableModel tvm : taskVars) {
        String task = tvm.getTaskName();
        String name = tvm.getName();
        VarValue value = tvm.getValue();

        Map<String, VarValue> subMap = map.get(task);
        if(subMap == null) {
          subMap = new HashMap<String, VarValue>();
          map.put(task, subMap);
        }
        subMap.put(name, value);
      }
    }
    return map;
  }

  /**
   * Keys are case-sensitive, and a later variable with the same name overwrites an earlier one;
   * null input gives an empty map.
   */
  public static Map<String, VarValue> readWorkflowVariablesFromModel(WorkflowPersistModel.VariableModel[] models) {
    Map<String, VarValue> out = new HashMap<String, VarValue>();
    if(models == null) {
      return out;
    }
    for(WorkflowPersistModel.VariableModel var : models) {
      out.put(var.getName(), var.getValue());
    }
    return out;
  }

  /**
   * Returns the string value of the first variable named ewf_user_name (case ignored), or null
   * when the array is null or holds no such variable.
   */
  public static String getUserName(WorkflowPersistModel.VariableModel[] variables) {
    if(variables != null) {
      for(WorkflowPersistModel.VariableModel variable : variables) {
        if("ewf_user_name".equalsIgnoreCase(variable.getName())) {
          return variable.getValue().getStringValue(null);
        }
      }
    }
    return null;
  }

  /**
   * Persister that reports the workflow file's name as its id and the file's current modification
   * time, read anew on each call.
   */
  public static class SimpleWorkflowInstancePersister extends BaseWorkflowInstancePersister {
    private File workflowFile;

    public SimpleWorkflowInstancePersister(IStateStorage storage, IEwfExecutionWorkflow workflow, File workflowFile) {
      // Each persister starts from a new, empty WorkflowPersistModel and creates its own logger.
      super(storage, workflow, new WorkflowPersistModel(), new LoggingConfigImpl().createLogger());
      this.workflowFile = workflowFile;
    }

    @Override
    public String getWorkflowId() {
      return workflowFile.getName();
    }

    @Override
    public Date getWorkflowLastModification() {
      return new Date(workflowFile.lastModified());
    }
  }

  /**
   * Pairs an execution with the thread that runs it; the private constructor limits creation to
   * the create methods above.
   */
  public static class ExecutionSetup {
    private Thread thread;
    private IEwfExecution instance;

    private ExecutionSetup(IEwfExecution execution, Thread t) {
      thread = t;
      instance = execution;
    }

    public IEwfExecution getExecutionInstance() {
      return instance;
    }

    public Thread getThread() {
      return thread;
    }

    /**
     * Joining a thread that was never started returns at once, so the caller must start
     * getThread() first.
     */
    public void join() throws InterruptedException {
      thread.join();
    }

    public void join(final long timeout) throws InterruptedException {
      thread.join(timeout);
    }

    /**
     * Reads the execution's status directly, so it can be polled while the thread is still
     * running.
     */
    public EwfExecutionStatus getStatus() {
      return instance.getStatus();
    }
  }

  /**
   * Null becomes an empty string, and each dot is replaced: "a.b.c" becomes "a_dot_b_dot_c"; the
   * dot is escaped because replaceAll takes a regular expression.
   */
  public static String toSafeSelectorId(String id) {
    if(id == null) {
      return "";
    }
    String out = id;
    out = out.replaceAll("\\.", "_dot_");
    return out;
  }
}
