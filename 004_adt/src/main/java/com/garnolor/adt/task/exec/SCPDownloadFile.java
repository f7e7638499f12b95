/*
 * Downloads one remote file over SCP into a local directory as a workflow task. The overridden
 * getters only attach editor metadata to inherited properties. validate flags a fixed file value
 * containing * or ? at design time, and createInstance builds the step that does the work at run
 * time. The step evaluates the target directory and repeats the wildcard check. It makes sure the
 * local directory exists, then configures an SCPClient from the inherited connection settings and
 * downloads.
 */
package com.garnolor.adt.task.exec;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.adt.task.base.SecureFileTransferBase;
import com.garnolor.adt.tools.EwfHostnameTools;
import com.garnolor.adt.tools.FileOperationUtils;
import com.garnolor.adt.tools.SCPClient;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.FolderName;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.util.reflect.PropertyDescriptor;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IEvaluationResult;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.resources.IResource;

import java.lang.reflect.Method;

@WorkflowTask(largeIcon = "icons/DownloadFile.large.png", category = @WorkflowTaskCategory("wf.category.common"))
@DisplayName(value = "wf.label.SCPDownloadFile")
public class SCPDownloadFile extends SecureFileTransferBase {

	@Required
	@WorkflowExpression(semiExpression = true)
	@DisplayPriority(priority = 10)
	@DisplayName(value = "wf.workflows.file_or_directory")
	public String getFile() {
		return super.getFile();
	}

	@Required
	@DisplayPriority(priority = 11)
	@FolderName(existing = false)
	@WorkflowExpression(semiExpression = true)
	public String getTargetDirectory() {
		return super.getTargetDirectory();
	}

	@Override
	public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
		return new EwfCustomStep(this, ctx);
	}

	@Override
	public void validate(IValidationContext context, PathContext path) {
		try {
			// The property is described through its public getter so the context evaluates the
			// value as that property.
			Method readMethod = this.getClass().getMethod("getFile"); //$NON-NLS-1$
			PropertyDescriptor pd = new PropertyDescriptor("getFile", readMethod, null); //$NON-NLS-1$
			IEvaluationResult result = context.evaluate(getFile(), pd);
			String value = (String) result.getValue();
			// Only a fixed value can be checked here; an errored or dynamic expression is left to
			// the same wildcard check in run.
			if (value == null || result.isError() || !result.isStatic()) {
				return;
			}
			if (value.indexOf('*') != -1 || value.indexOf('?') != -1) {
				context.addMessage(Severity.ERROR, "wf.validate.expressions.invalid_filename", //$NON-NLS-1$
						new Object[] { value }, path.addProperty("file")); //$NON-NLS-1$
			}
		} catch (Exception e) {
			// ignore
		}

	}

	// custom task

	private final static class EwfCustomStep extends EwfCustomStepBase {

		
		/**
		 * Target directory after expression evaluation, set by initialize and read by run.
		 */
		protected String directoryName;

		private EwfCustomStep(SCPDownloadFile config, IEwfTaskExecutionContext ctx) {
			super(config, ctx);
		}

		@Override
		protected void initialize() throws EwfRuntimeException {
			super.initialize();
			this.directoryName = ctx.evaluateEwfSemiExpressionToString(targetDirectory, false);
		}

		@Override
		public TaskResult run() throws Exception {
			// run calls initialize itself, so directoryName is evaluated afresh on every run
			// before it is used.
			initialize();
			if (file.indexOf('*') != -1 || file.indexOf('?') != -1) {
				return new TaskResult(new EwfRuntimeException("The file to download " + file //$NON-NLS-1$
						+ " cannot include * or ?. Please specify one particular file. Wildcards are not supported.")); //$NON-NLS-1$
			}
			IResource directory = FileOperationUtils.resolvePathToContext(directoryName, ctx);
			// Anything that is not an existing directory fails here, before any connection is
			// made.
			if (!directory.isDirectory()) {
				return new TaskResult(
						new EwfRuntimeException("Directory where to download does not exist - " + directory.getAbsolutePath())); //$NON-NLS-1$
			}
			// When getPort returns -1 the standard SSH port 22 is used; any other value is passed
			// on as is.
			SCPClient client = new SCPClient(EwfHostnameTools.getHost(url), (EwfHostnameTools.getPort(url) != -1) ? EwfHostnameTools.getPort(url) : 22, username);
			// Each optional setting is passed to the client only when it is set.
			if (knownHostsPath != null) {
				client.setKnownHostsFile(knownHostsPath);
			}
			if (privateKeyPath != null) {
				client.setPrivateKeyFile(privateKeyPath);
			}
			if (password != null) {
				client.setPassword(password);
			}
			if (sessionParameters != null) {
				client.setSessionParameters(sessionParameters);
			}
			// A false result becomes a failed task whose message carries the client's error text.
			boolean result = client.download(file, directory);
			if (!result) {
				return new TaskResult(new EwfRuntimeException(
						"Error downloading " + file + " to " + directory.getAbsolutePath() + " - " + client.getErrMsg())); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return TaskResult.OK_RESULT;
		}

	}

}
