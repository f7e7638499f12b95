/*
 * Checks a whole execution workflow. The entry point validate first runs model-wide checks and
 * then validates each task that is neither disabled nor bypassed. The model-wide pass evaluates
 * derived variable expressions into the variable support and recursively validates the workflow's
 * core properties. It then checks task ids, links, that tasks exist, cycles in the task graph,
 * groups and variable names, in that order. validateAtRuntime reports declared input variables
 * that have no value and provided variables the workflow does not declare, and validateServerTasks
 * flags tasks whose executable needs a server. Workflow-level messages go through one context that
 * is created on first use and cached in a field.
 */
package com.garnolor.adt.internal.core.model.validation;

import com.garnolor.adt.config.EwfExecutionWorkflow;
import com.garnolor.adt.config.EwfGroup;
import com.garnolor.adt.config.EwfVariables;
import com.garnolor.adt.config.EwfVariables.EwfDerivedVariable;
import com.garnolor.adt.config.EwfVariables.EwfInputVariable;
import com.garnolor.adt.core.IEwfExecutionWorkflow;
import com.garnolor.adt.core.IEwfLink;
import com.garnolor.adt.core.IEwfTask;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.expression.IEwfExpressionSupport;
import com.garnolor.adt.internal.core.model.EwfExecutionWorkflowModel;
import com.garnolor.adt.internal.core.runtime.EwfExecutionContext;
import com.garnolor.adt.variables.EwfExpressionTools;
import com.garnolor.adt.variables.IEwfVariableSupport;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.util.CaseInsensitiveSet;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.graph.Graph;
import com.garnolor.dqc.commons.util.graph.GraphCycleException;
import com.garnolor.dqc.commons.util.graph.GraphNode;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.messages.MessageModelElement;
import com.garnolor.dqc.model.messages.ModelMessage;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.model.validation.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EwfExecutionWorkflowModelValidator {

  private final IEwfExecutionWorkflow workflow;

  /**
   * Built by getWorkflowValidationContext from the context passed on its first call; later calls
   * reuse it even when they pass a different context.
   */
  private IValidationContext workflowValidationContext;

  public EwfExecutionWorkflowModelValidator(IEwfExecutionWorkflow workflow) {
    this.workflow = workflow;
  }


  /**
   * Validates each enabled link, then finds repeated source-to-target pairs by joining the two
   * task ids with "->" into a key. For example, links A->B, B->C and A->B give one duplicate error
   * for A and B. Links missing either end are validated but are not checked for duplicates. The
   * key list is searched linearly, so the cost grows with the square of the link count.
   */
  private void validateLinks(IValidationContext modelContext) {
    IEwfValidationContext context = (IEwfValidationContext) modelContext.getAdapter(IEwfValidationContext.class);
    List<String> connections = new ArrayList<String>();
    IEwfLink links[] = workflow.getLinks();

    for (IEwfLink link : links) {
      if (!link.isDisabled()) {
        link.validate(context);

        if (link.getSource() != null && link.getTarget() != null) {
          String sourceId = link.getSource().getId();
          String targetId = link.getTarget().getId();
          String connection = sourceId + "->" + targetId;
          if (connections.contains(connection)) {
            modelContext.addMessage(Severity.ERROR, "wf.validate.link.duplicated", new Object[] {sourceId, targetId}, (PathContext) null);
          } else {
            connections.add(connection);
          }
        }
      }
    }


  }

  /**
   * Adds an error when the task array is null or has no entries.
   */
  private void validateTasks(IValidationContext modelContext) {
    IEwfTask[] tasks = workflow.getTasks();
    if (tasks == null || tasks.length == 0) {
      modelContext.addMessage(Severity.ERROR, "wf.validate.graph.noTasks", null, (PathContext) null);
    }
  }


  /**
   * Returns the graph node for a task. On first sight it creates the node and registers it under
   * the task id, so a task reached as a link target and later as a listed task shares one node.
   * Any task object with the same id maps to that node. A null id gives null, and no node is
   * created.
   */
  private GraphNode<IEwfTask> findNode(Graph<IEwfTask> graph,
      Map<String, GraphNode<IEwfTask>> nodes, IEwfTask task) {
    String id = task.getId();
    if (id == null) {
      return null;
    }
    GraphNode<IEwfTask> node = nodes.get(id);
    if (node == null) {
      node = graph.createNode(task);
      nodes.put(task.getId(), node);
    }
    return node;
  }

  /**
   * Builds a directed graph with one node per task id and an edge from each task to the target of
   * each of its affected links. It then asks the graph for a topological order only to learn
   * whether the graph has a cycle; for example, A affects B and B affects A gives a cycle error.
   * Tasks without an id are left out, and that is reported once as a partial check.
   */
  private void validateGraph(IValidationContext modelContext) {
    Graph<IEwfTask> graph = new Graph<IEwfTask>();
    Map<String, GraphNode<IEwfTask>> nodes = new HashMap<String, GraphNode<IEwfTask>>();

    boolean showIdMissing = false;
    for (IEwfTask task : workflow.getTasks()) {
      GraphNode<IEwfTask> node = findNode(graph, nodes, task);
      if (node == null) {
        showIdMissing = true;
      } else {
        for (IEwfLink link : task.getAffected()) {
          IEwfTask tgt = link.getTarget();
          if (tgt != null) {
            node.addKid(findNode(graph, nodes, tgt));
          }
        }
      }
    }
    if (showIdMissing) {
      modelContext.addMessage(Severity.ERROR, "wf.validate.graph.validatedPartially", null, (PathContext) null);
    }


    // The computed order is discarded; only the GraphCycleException matters here.
    try {
      graph.computeTopologicalOrder();
    } catch (GraphCycleException e) {
      modelContext.addMessage(Severity.ERROR, "wf.validate.graph.cycle", null, (PathContext) null);
    }

  }

  /**
   * Ids are trimmed before they are compared and are held in a CaseInsensitiveSet, so " A" and "A"
   * collide. Compensation task ids go into the same set, so reusing any id seen earlier is
   * reported as a duplicate, whether the earlier id belongs to a main task or a compensation task.
   * These errors are attached to the owning task's id. A missing compensation id is reported by
   * its index in the array.
   */
  private void validateIds(IValidationContext modelContext) {
    Set<String> ids = new CaseInsensitiveSet();

    for (IEwfTask task : workflow.getTasks()) {
      String id = StringUtil.trimToNull(task.getId());
      String name = task.getName();
      if (name == null) {
        // Falls back to toString so the missing-id message still identifies the task.
        name = task.toString();
      }

      if (id == null) {
        modelContext.addMessage(Severity.ERROR, "wf.validate.missingId", new Object[] {name}, (PathContext) null);
      } else {
        if (ids.contains(id)) {
          modelContext.getMessages().addMessage(new ModelMessage(new MessageModelElement(id),
              Severity.ERROR, "wf.validate.duplicatedId", new Object[] {id}));
        } else {
          ids.add(id);
        }
        IEwfTask[] cTasks = task.getCompensationTasks();
        if (cTasks != null && cTasks.length != 0) {
          for (int i = 0; i < cTasks.length; i++) {
            String cTaskId = StringUtil.trimToNull(cTasks[i].getId());
            if (cTaskId == null) {
              modelContext.getMessages()
              .addMessage(new ModelMessage(new MessageModelElement(id),
                  Severity.ERROR, "wf.validate.missingCompensationId", new Object[] {i}, (PathContext) null));
            }
            if (ids.contains(cTaskId)) {
              modelContext.getMessages()
              .addMessage(new ModelMessage(new MessageModelElement(id),
                  Severity.ERROR, "wf.validate.duplicatedId", new Object[] {cTaskId}, (PathContext) null));
            } else {
              ids.add(cTaskId);
            }
          }
        }
      }

    }
  }


  /**
   * Input and derived variables share one name set, so a derived variable with the same name as an
   * input variable is a duplicate. Names are compared exactly here, not trimmed. Each error points
   * at the repeated entry's index and name property inside its input or derived list, and null
   * names are skipped.
   */
  private void validateVariables(IValidationContext context, PathContext varsPath,
      EwfVariables variables) {
    Set<String> varNames = new HashSet<String>();
    PathContext inputVarsPath = varsPath.addProperty("input");

    EwfInputVariable[] inputVars = variables.getInput();
    for (int i = 0; i < inputVars.length; i++) {
      String name = inputVars[i].getName();

      if (name != null && !varNames.add(name)) {
        context.addMessage(Severity.ERROR, "wf.validate.vars.duplicateName", new Object[] {name}, inputVarsPath.addIndex(i).addProperty("name"));
      }
    }

    PathContext derivedVarsPath = varsPath.addProperty("derived");

    EwfDerivedVariable[] derivedVars = variables.getDerived();
    for (int i = 0; i < derivedVars.length; i++) {
      String name = derivedVars[i].getName();

      if (name != null && !varNames.add(name)) {
        context.addMessage(Severity.ERROR, "wf.validate.vars.duplicateName", new Object[] {name}, derivedVarsPath.addIndex(i).addProperty("name"));
      }
    }
  }

  /**
   * For each group, reports every repeat of a group name after its first use, then checks the
   * group's task ids. A blank reference, an id repeated within the group, or an id that matches no
   * workflow task each give a warning. An unnamed group appears as "unknown" in messages and is
   * never checked for a duplicate name. Each reference is looked up by a linear, case-sensitive
   * scan over all tasks.
   */
  private void validateGroups(IValidationContext context, PathContext groupsPath, EwfGroup[] groups) {


    Set<String> gNames = new HashSet<String>();
    for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
      EwfGroup group = groups[groupIndex];
      String name = group.getName();
      PathContext groupPath = groupsPath.addIndex(groupIndex);

      if (name == null) {
        name = "unknown";
      } else {
        if (!gNames.add(name)) {
          context.addMessage(Severity.ERROR, "wf.validate.group.duplicateName", new Object[]{name}, groupPath.addProperty("name"));
        }
      }

      // Reset for each group, so the same task may appear in several groups without a warning.
      Set<String> ids = new HashSet<String>();



      String[] taskIds = group.getTaskIds();
      PathContext idsPath = groupPath.addProperty("taskIds");
      for (int taskIdIndex = 0; taskIdIndex < taskIds.length; taskIdIndex++) {
        PathContext idPath = idsPath.addIndex(taskIdIndex);
        String id = StringUtil.nullify(taskIds[taskIdIndex]);
        if (id != null) {

          if (!ids.add(id)) {
            context.addMessage(Severity.WARNING, "wf.validate.group.duplicatedTask", new Object[]{name, id}, idPath);
          }
          boolean found = false;
          for (IEwfTask wfTask : workflow.getTasks()) {
            if (id.equals(wfTask.getId())) {
              found = true;
              break;
            }
          }
          if (!found) {
            context.addMessage(Severity.WARNING, "wf.validate.group.unknownTaskReference", new Object[]{name, id}, idPath);
          }
        } else {
          context.addMessage(Severity.WARNING, "wf.validate.group.emptyTaskReference", new Object[]{name}, idPath);
        }
      }
    }
  }

  /**
   * Casts the workflow to EwfExecutionWorkflowModel, so another implementation makes this throw
   * ClassCastException. Derived variables that have both a name and an expression are evaluated
   * first and stored in the variable support, which makes their values available to the validation
   * that follows. An expression that throws a RuntimeException is skipped, and its variable stays
   * unset.
   */
  private void validateModelConstraints(IValidationContext modelContext) {
    EwfExecutionWorkflow props = ((EwfExecutionWorkflowModel) workflow).getCoreModelProperties();
    IEwfValidationContext context = (IEwfValidationContext) modelContext.getAdapter(IEwfValidationContext.class);

    IEwfVariableSupport support =  context.getService(IEwfVariableSupport.class);
    IEwfExpressionSupport eSupport = context.getService(IEwfExpressionSupport.class);

    for (EwfDerivedVariable dVar : props.getVariables().getDerived()) {
      if (dVar.getName() != null && dVar.getExpression() != null) {
        try {
          VarValue value = EwfExpressionTools.evaluateCommonExpression(dVar.getExpression(), eSupport);
          support.setVariableValue(dVar.getName(), value);
        } catch (RuntimeException e) {
          // evaluation failures are ignored here
        }

      }
    }
    // The group and variable checks below reuse this context and path, so their messages are
    // rooted at the core properties. Id, link, task and graph messages go to the workflow context
    // instead.
    WorkflowValidationContext propsContext = new WorkflowValidationContext(props, context);
    PathContext propsPath = new PathContext();
    ValidationUtils.validateRecursive(props, propsPath, propsContext);

    // validate ids
    validateIds(modelContext);

    // validate links
    validateLinks(modelContext);

    validateTasks(modelContext);

    // validate graph
    validateGraph(modelContext);


    validateGroups(propsContext, propsPath.addProperty("groups"), props.getGroups());

    validateVariables(propsContext, propsPath.addProperty("variables"), props.getVariables());
  }


  /**
   * Returns the same context it received. Tasks are validated with this raw context, not the
   * cached workflow context, and disabled or bypassed tasks get no task-level messages.
   */
  public IEwfValidationContext validate(IEwfValidationContext context) {
    IValidationContext workflowContext = getWorkflowValidationContext(context);
    validateModelConstraints(workflowContext);
    for (IEwfTask task : workflow.getTasks()) {
      if (!task.isDisabled() && !task.isBypassed()) {
        task.validate(context);
      }
    }
    return context;

  }

  /**
   * Starts from every name the provider knows and removes the declared input and derived names.
   * The remaining names that are not system variables are reported together with declared inputs
   * the provider has no value for. Example: the provider holds x and y, and the workflow declares
   * inputs x and z, so undefined becomes "z,y".
   */
  private void validateVariables(IEwfValidationContext context, IEwfVariableSupport provider) {
    Set<String> globalVariables = new CaseInsensitiveSet(Arrays.asList(provider.listVariableNames()));

    EwfInputVariable[] inputVars = workflow.getInputVariableDefinitions();
    List<String> undefined = new ArrayList<String>();
    if (inputVars != null) {
      for (EwfInputVariable var : inputVars) {
        if (!provider.hasVariable(var.getName())) {
          undefined.add(var.getName());
        }
        globalVariables.remove(var.getName());
      }
    }
    EwfDerivedVariable[] derivedVariables = workflow.getDerivedVariableDefinitions();
    if (derivedVariables != null) {
      for (EwfDerivedVariable var : derivedVariables) {
        globalVariables.remove(var.getName());
      }
    }

    for (String var : globalVariables) {
      if (!EwfExecutionContext.isSystemVariable(var)) {
        undefined.add(var);
      }
    }

    // All the names go into one error message, joined by commas.
    if (undefined.size() > 0) {
      IValidationContext workflowContext = getWorkflowValidationContext(context);
      workflowContext.addMessage(Severity.ERROR, "wf.http.missingParams.msg", new Object[] {StringUtil.join(undefined, ",")}, (PathContext) null);

    }


  }

  /**
   * Takes the variable names and values from the IEwfVariableSupport service registered in the
   * given context.
   */
  public void validateAtRuntime(IEwfValidationContext valContext) {

    IEwfVariableSupport varSupport = valContext.getService(IEwfVariableSupport.class);
    validateVariables(valContext, varSupport);
  }

  /**
   * Flags each task whose executable class carries a WorkflowTask annotation with needsServer set,
   * unless the task is bypassed. Disabled tasks are still flagged.
   */
  public void validateServerTasks(IEwfValidationContext valContext) {
    IValidationContext workflowContext = getWorkflowValidationContext(valContext);
    for (IEwfTask task : workflow.getTasks()) {
      IEwfTaskExecutableConfig cfg = task.getExecutable();
      if (cfg != null) {
        WorkflowTask taskAnn = cfg.getClass().getAnnotation(WorkflowTask.class);
        if (taskAnn != null && taskAnn.needsServer() && !task.isBypassed()) {
          workflowContext.addMessage(Severity.ERROR, "wf.validate.serverTaskFound", new Object[] {task.getId()}, (PathContext) null);
        }
      }
    }
  }
  private IValidationContext getWorkflowValidationContext(IEwfValidationContext valContext) {
    if (workflowValidationContext == null) {
      workflowValidationContext = new WorkflowValidationContext(workflow, valContext);
    }
    return workflowValidationContext;
  }



}
