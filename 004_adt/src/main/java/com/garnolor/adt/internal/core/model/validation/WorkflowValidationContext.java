/*
 * Validation context for one part of a workflow: a task, a link, the global properties or the
 * whole model, each wrapped as a named element for message reporting. Every public constructor
 * passes through the private one. That constructor shares the execution-level message list and
 * sets up filters from a class list chosen by element kind and from the FileName and FolderName
 * annotations. getAdapter looks in execution services first. evaluate handles strings annotated
 * with WorkflowExpression itself and leaves everything else to the parent.
 */
package com.garnolor.adt.internal.core.model.validation;

import com.garnolor.adt.config.EwfExecutionWorkflow;
import com.garnolor.adt.core.IEwfExecutionWorkflow;
import com.garnolor.adt.core.IEwfLink;
import com.garnolor.adt.core.IEwfTask;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.expression.IEwfExpressionSupport;
import com.garnolor.adt.internal.core.model.EwfBadClasses;
import com.garnolor.adt.variables.EwfExpressionTools;
import com.garnolor.dqc.commons.annotations.AnnotationsDefaultValues;
import com.garnolor.dqc.commons.annotations.FileName;
import com.garnolor.dqc.commons.annotations.FolderName;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.HumanReadableUtils;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.PropertyDescriptor;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.messages.INamedElement;
import com.garnolor.dqc.model.validation.EvaluationResult;
import com.garnolor.dqc.model.validation.IEvaluationResult;
import com.garnolor.dqc.model.validation.ValidationContext;
import com.garnolor.dqc.model.validation.filters.AnnotationValidatorFilter;
import com.garnolor.dqc.model.validation.filters.ClassElementFilter;

public class WorkflowValidationContext extends ValidationContext {

  private final IEwfValidationContext ewfValidationContext;

  public WorkflowValidationContext(IEwfTask task, IEwfValidationContext ewfValidationContext) {
    // The trailing number selects the list EwfBadClasses supplies for the class filter: 0 for
    // tasks, 2 for links, and 1 for both the global properties and the whole model.
    this(new WorkflowTaskElemenent(task), ewfValidationContext, 0);
  }

  public WorkflowValidationContext(IEwfLink link, IEwfValidationContext ewfValidationContext) {
    this(
        new WorkflowLinkElemenent(link), ewfValidationContext, 2);
  }

  public WorkflowValidationContext(
      EwfExecutionWorkflow props, IEwfValidationContext ewfValidationContext) {
    this(
        new WorkflowPropertiesElemenent(props),
        ewfValidationContext,
        1);
  }

  public WorkflowValidationContext(IEwfExecutionWorkflow model, IEwfValidationContext ewfValidationContext) {
    this(
        new WorkflowModelElement(model),
        ewfValidationContext,
        1);
  }

  @Override
  public <T> T getAdapter(Class<T> clazz) {

    // Services are checked before anything else, including the IEwfValidationContext case below,
    // so a service registered under that interface would be returned instead of the wrapped
    // context.
    T adapter = ewfValidationContext.getService(clazz);
    if (adapter != null) {
      return adapter;
    }

    // Lets validators such as WorkflowExpressionValidator reach the execution-level context
    // through an adapter request.
    if (IEwfValidationContext.class == clazz) {
      return (T) ewfValidationContext;
    }

    return super.getAdapter(clazz);
  }

  @Override
  public IEvaluationResult evaluate(Object value, PropertyDescriptor pd) {

    final WorkflowExpression expAnn =
        pd == null ? null : (WorkflowExpression) pd.getAnnotation(WorkflowExpression.class);
    // Only annotated string values take this path; a null descriptor, a null value or a non-string
    // value falls through to the parent's evaluation.
    if (expAnn != null && value instanceof String) {
      // workflow expressions are evaluated by the workflow expression support
      final String expression = (String) value;
      // Computed before the try block, so the static flag is reported even when evaluation throws.
      final boolean isStatic = EwfExpressionTools.isConstantExpression(expression, expAnn.unixStyle());
      try {
        // Resolved through getAdapter, so an expression support among the execution services is
        // found first.
        final IEwfExpressionSupport eSupport = getAdapter(IEwfExpressionSupport.class);
        final Object result;
        if (expAnn.semiExpression()) {
          result = EwfExpressionTools.evaluateSemiExpressionToString(
              expression, eSupport, expAnn.unixStyle());
        } else {
          final RuntimeDataType returnType = RuntimeDataType
            .valueOf((DataTypeEnum) AnnotationsDefaultValues.convertToNull(expAnn.returnType()));
          result = EwfExpressionTools.evaluateCommonExpression(expression, eSupport, returnType)
              .getValue();
        }
        return new EvaluationResult(result, isStatic);
      } catch (RuntimeException e) {
        return new EvaluationResult(e, isStatic);
      }
    }

    return super.evaluate(value, pd);
  }

  private static class WorkflowTaskElemenent implements INamedElement {

    private final IEwfTask task;

    private WorkflowTaskElemenent(IEwfTask task) {
      this.task = task;
    }

    @Override
    public String getId() {
      return task.getId();
    }

    @Override
    public String getDisplayName() {

      final IEwfTaskExecutableConfig cfg = task.getExecutable();
      // A task without an executable has no display name; otherwise the name is derived from the
      // executable config's class name.
      if (cfg == null) {
        return null;
      }

      return HumanReadableUtils.classNameToReadableStepName(cfg.getClass().getName());
    }
  }

  private static class WorkflowModelElement implements INamedElement {

    private IEwfExecutionWorkflow model;

    public WorkflowModelElement(IEwfExecutionWorkflow model) {
      this.model = model;
    }

    @Override
    public String getId() {
      // The whole model has no id; only its fixed display name identifies it in messages.
      return null;
    }

    @Override
    public String getDisplayName() {
      return "Workflow";
    }

  }

  private static class WorkflowPropertiesElemenent implements INamedElement {

    private final EwfExecutionWorkflow properties;

    private WorkflowPropertiesElemenent(EwfExecutionWorkflow properties) {
      this.properties = properties;
    }

    @Override
    public String getId() {
      // The id and the display name are the same fixed text; the wrapped properties are never
      // read.
      return "Global properties";
    }

    @Override
    public String getDisplayName() {
      return "Global properties";
    }
  }

  private static class WorkflowLinkElemenent implements INamedElement {

    private final IEwfLink link;

    private WorkflowLinkElemenent(IEwfLink link) {
      this.link = link;
    }

    @Override
    public String getId() {
      return createLinkId(link);
    }

    @Override
    public String getDisplayName() {
      return "Connection";
    }

    private static String createLinkId(IEwfLink link) {

      String from = "";
      if (link.getSource() != null && link.getSource().getId() != null) {
        from = link.getSource().getId();
      }
      String to = "";
      if (link.getTarget() != null && link.getTarget().getId() != null) {
        to = link.getTarget().getId();
      }
      String type = "";
      if (link.getType() != null) {
        type = link.getType().name();
      }

      return StringUtil.join(new String[] {from, to, type}, '@');
    }
  }

  /**
   * Passing the shared message list first means that messages from every context built on the same
   * IEwfValidationContext end up in one list.
   */
  private WorkflowValidationContext(INamedElement element, IEwfValidationContext ewfValidationContext,
      int type) {
    // we provide own messages to main context
    super(ewfValidationContext.getMessages(), element, ewfValidationContext,
        new ClassElementFilter(EwfBadClasses.getBadClassesForProperty(type)),
        new AnnotationValidatorFilter(FileName.class, FolderName.class));
    this.ewfValidationContext = ewfValidationContext;
  }
}
