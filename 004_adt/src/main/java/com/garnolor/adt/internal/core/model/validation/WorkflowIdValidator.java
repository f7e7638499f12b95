/*
 * Checks a workflow id property only when a workflow invocation service is available and that
 * service does not support named sources. The raw value is first evaluated through the context, so
 * an expression is checked by its result. If the resulting id is a source path, a warning says the
 * source id will be ignored.
 */
package com.garnolor.adt.internal.core.model.validation;

import com.garnolor.adt.core.EwfNamedSourceTools;
import com.garnolor.adt.runtime.IWorkflowInvocationService;
import com.garnolor.dqc.commons.util.reflect.PropertyDescriptor;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IEvaluationResult;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.IValidator;
import com.garnolor.dqc.model.validation.PathContext;

import java.lang.annotation.Annotation;

public class WorkflowIdValidator implements IValidator {

  @Override
  public void validate(Annotation annotation, Object value, PropertyDescriptor pd,
      IValidationContext ctx, PathContext path) {

    final IWorkflowInvocationService service =
        ctx.getAdapter(IWorkflowInvocationService.class);

    if (service == null || service.supportNamedSources()) {
      // we can do not check named sources -> ignore
      return;
    }

    // When evaluation reports an error, the raw value is kept and checked as it is.
    final IEvaluationResult result = ctx.evaluate(value, pd);
    if (!result.isError()) {
      value = result.getValue();
    }

    if (value == null) {
      return;
    }

    // The evaluated value must be a string here; any other type fails the cast.
    final String workflowId = (String) value;
    EwfNamedSourceTools.EwfWorkflowPath workflowPath = new EwfNamedSourceTools.EwfWorkflowPath(workflowId);
    if (workflowPath.isSourcePath()) {
      // named sources are not supported -> source id will be ignored -> warn
      ctx.addMessage(
          Severity.WARNING, "wf.validate.sourceId.ignore",
          new Object[] {workflowPath.getSourceId()}, path);
    }
  }

}
