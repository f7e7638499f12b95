/*
 * Wraps a task configuration object as an editable workflow model element. Name, description,
 * disabled flag and step mode are read from and written to the configuration directly, while the
 * accept mode and the two link lists live on the element itself. The constructor passes the
 * configuration's id, priority, executable and resources up to the base class, then parses the
 * configured accept mode text and keeps the default when none is given. Links are collected
 * through addPrerequisite and addAffected and handed out as arrays. Validation runs the base
 * checks and then checks the executable of each compensation task in that task's own workflow
 * validation context.
 */
package com.garnolor.adt.internal.core.model;

import com.garnolor.adt.config.EwfCompensationTask;
import com.garnolor.adt.config.EwfTask;
import com.garnolor.adt.core.EwfTaskAcceptMode;
import com.garnolor.adt.core.IEwfLink;
import com.garnolor.adt.core.IEwfTask;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.internal.core.model.validation.IEwfValidationContext;
import com.garnolor.adt.internal.core.model.validation.WorkflowValidationContext;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.DoNotValidate;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.Invisible;
import com.garnolor.dqc.commons.annotations.MultiLine;
import com.garnolor.dqc.commons.annotations.PropertyTab;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.elements.steps.refs.StepMode;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

import java.util.ArrayList;
import java.util.List;

@DisplayName("wf.label.task")
public class EwfTaskElement extends EwfTaskBase {

  /**
   * Grows only through addPrerequisite and keeps insertion order and duplicates; getPrerequisities
   * copies it into a new array on each call.
   */
  private final List<IEwfLink> prerequisites = new ArrayList<IEwfLink>();
  /**
   * The workflow validator reads the targets of these links as outgoing edges when it builds the
   * task graph to find cycles.
   */
  private final List<IEwfLink> affected = new ArrayList<IEwfLink>();
  private final EwfTask configuration;
  /**
   * Starts at the default accept mode. The constructor replaces it only when the configuration
   * gives non-blank text, and setAcceptMode turns null back into the default.
   */
  private EwfTaskAcceptMode mode = EwfTaskAcceptMode.getDefaultAcceptMode();

  public EwfTaskElement(EwfTask configuration) {
    super(configuration.getId(), configuration.getPriority(),
        configuration.getExecutable(), configuration.getResources());
    this.configuration = configuration;
    // A null result means no mode was configured, so the default from the field initializer stays.
    EwfTaskAcceptMode mode = parseTaskMode();
    if (mode != null) {
      this.mode = mode;
    }
  }

  /**
   * Trims the configured text and returns null for null or blank input. Otherwise it upper-cases
   * the text and looks up the enum constant by name, so case and surrounding spaces do not matter.
   * Text that names no constant makes valueOf throw IllegalArgumentException, which leaves the
   * constructor.
   */
  private EwfTaskAcceptMode parseTaskMode() {
    String acceptMode = StringUtil.trimToNull(configuration.getAcceptMode());
    if (acceptMode != null) {
      return EwfTaskAcceptMode.valueOf(StringUtil.toUpperCaseSafe(acceptMode));
    }

    return null;
  }


  @MultiLine
  @DisplayPriority(priority = 30)
  public String getDescription() {
    return configuration.getDescription();
  }

  public void setDescription(String description) {
    configuration.setDescription(description);
  }

  @DisplayPriority(priority = 10)
  public String getName() {
    return configuration.getName();
  }

  public void setName(String name) {
    configuration.setName(name);
  }


  @Invisible
  public boolean isDisabled() {
    return configuration.isDisabled();
  }

  public void setDisabled(boolean disabled) {
    configuration.setDisabled(disabled);
  }

  /**
   * The step mode is stored on the configuration, separate from the accept mode field; isBypassed
   * compares it with BYPASS.
   */
  @Invisible
  public StepMode getMode() {
    return configuration.getMode();
  }


  public void setMode(StepMode mode) {
    configuration.setMode(mode);
  }


  /**
   * Compensation tasks are rebuilt by getCompensationTasks on this call, and one PathContext
   * serves all of them. A task without an executable gets an error naming its id. Otherwise its
   * executable is validated under the "executable" property, in a WorkflowValidationContext built
   * from that compensation task and the caller's context adapted to IEwfValidationContext.
   */
  @Override
  public void validate(IValidationContext context) {
    super.validate(context);
    IEwfTask[] compTasks = getCompensationTasks();
    if (compTasks != null) {
      PathContext path = new PathContext();
      for (IEwfTask compTask : compTasks) {
        IEwfTaskExecutableConfig execConfig = compTask.getExecutable();
        if (execConfig == null) {
          context.addMessage(Severity.ERROR, "wf.validate.missing.compensationExecutable", new Object[] {compTask.getId()}, path);
        } else {
          IEwfValidationContext ewfCtx = (IEwfValidationContext) context.getAdapter(IEwfValidationContext.class);
          WorkflowValidationContext compTaskCtx = new WorkflowValidationContext(compTask, ewfCtx);
          execConfig.validate(compTaskCtx, path.addProperty("executable"));
        }
      }
    }
  }


  public void addPrerequisite(IEwfLink link) {
    prerequisites.add(link);
  }

  public void addAffected(IEwfLink link) {
    affected.add(link);
  }

  /**
   * Returns a new array on each call, so callers can change it without touching the internal list.
   */
  @Override
  public IEwfLink[] getPrerequisities() {
    return prerequisites.toArray(new IEwfLink[prerequisites.size()]);
  }

  @Override
  public IEwfLink[] getAffected() {
    return affected.toArray(new IEwfLink[affected.size()]);
  }


  @PropertyTab(value = "wf.tasks.executable", priority = 110)
  @Expanded
  @Override
  public IEwfTaskExecutableConfig getExecutable() {
    return super.getExecutable();
  }



  /**
   * Builds a new EwfCompensationTaskElement for each configured compensation entry on every call,
   * so nothing is cached and element identity differs between calls. A null or empty configuration
   * array gives an empty array. The DoNotValidate mark leaves these tasks to the explicit checks
   * in validate.
   */
  @DoNotValidate
  @Override
  public IEwfTask[] getCompensationTasks() {
    List<IEwfTask> list = new ArrayList<IEwfTask>();
    EwfCompensationTask[] cTasks = configuration.getCompensationTransaction();
    if (cTasks != null && cTasks.length > 0) {
      for (EwfCompensationTask cTask : cTasks) {
        list.add(new EwfCompensationTaskElement(cTask));
      }
    }
    return list.toArray(new IEwfTask[list.size()]);
  }


  @DisplayPriority(priority = 2)
  @Required
  public EwfTaskAcceptMode getAcceptMode() {
    return mode;
  }

  /**
   * Callers may pass null to restore the default mode.
   */
  public void setAcceptMode(EwfTaskAcceptMode mode) {
    if (mode == null) {
      mode = EwfTaskAcceptMode.getDefaultAcceptMode();
    }
    this.mode = mode;
  }

  /**
   * True only when the configuration's step mode equals BYPASS. The workflow validator skips task
   * validation for bypassed tasks and does not flag them in the server task check.
   */
  @Invisible
  public boolean isBypassed() {
    return getMode().equals(StepMode.BYPASS);
  }
}
