/*
 * Defines a workflow task that asks the versioned file system service to refresh its file system.
 * Validation reports an error when the validation context cannot adapt to that service.
 * createInstance builds an inner executable that looks the service up again from the execution
 * context. Its run calls refreshFileSystem under an identity that grants every role, and turns
 * fatal messages or any thrown Throwable into a failed TaskResult.
 */
package com.garnolor.adt.dqc.tasks;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.security.BaseIdentity;
import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.server.interfaces.services.FileSystemMessages;
import com.garnolor.dqc.server.services.refreshfs.IVersionedFileSystemService;

@WorkflowTask(
        category = @WorkflowTaskCategory("wf.category.common"),
        needsServer = true,
        largeIcon = "icons/ReloadVFS.large.png"
)
@DisplayName("wf.label.EwfReloadVfsTask")
public class EwfReloadVfsTask implements IEwfTaskExecutableConfig {

  @Override
  public void validate(IValidationContext context, PathContext path) {
    // This only checks at design time that the service is available. The runtime instance fetches
    // the service separately through getService.
    if( context.getAdapter(IVersionedFileSystemService.class)==null ) {
      context.addMessage(Severity.ERROR, "ewf.tasks.ReloadVfs.vfsEngineNotFound", null, path );
      return;
    }
  }

  @Override
  public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
    return new TheInstance(ctx);
  }

  public class TheInstance implements IEwfTaskExecutable {

    private final IVersionedFileSystemService svc;

    public TheInstance(IEwfTaskExecutionContext ctx) {
      svc = ctx.getService(IVersionedFileSystemService.class);
      // Construction fails here if no service is registered, so run can use svc without checking
      // for null.
      AssertUtil.assertNotNull(svc, "No VFS online service?");
    }

    @Override
    public TaskResult run() throws Exception {
      // Anonymous identity named "system" whose hasRole returns true for every role name passed to
      // it.
      IIdentity id = new BaseIdentity("system") {
        @Override
        public boolean hasRole(String roleName) {
          return true;
        }
      };
      try{
        FileSystemMessages msgs = new FileSystemMessages();
        svc.refreshFileSystem(id, msgs);
        // The collected messages decide the outcome. A fatal message set becomes a failure result
        // even though no exception was thrown.
        if( msgs.isFatal() )
          return new TaskResult(new Exception("reload has failed"));
        return TaskResult.OK_RESULT;
      } catch(Throwable t) {
        return new TaskResult(t);
      }
    }
  }
}
