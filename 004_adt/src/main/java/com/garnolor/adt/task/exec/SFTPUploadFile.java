/*
 * Uploads one local resource over SFTP to a remote directory as a workflow task. Getters re-expose
 * inherited properties with editor metadata. validate flags a fixed target directory containing *
 * or ?, and createInstance builds the step that runs. The step evaluates the local file
 * expression, rejects wildcards in the target directory and checks that the local resource exists.
 * It then configures and initializes an SFTPClient before uploading.
 */
package com.garnolor.adt.task.exec;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.adt.task.base.SecureFileTransferBase;
import com.garnolor.adt.tools.EwfHostnameTools;
import com.garnolor.adt.tools.FileOperationUtils;
import com.garnolor.adt.tools.SFTPClient;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.FileName;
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

@WorkflowTask(largeIcon = "icons/UploadFile.large.png", category = @WorkflowTaskCategory("wf.category.common"))
@DisplayName(value = "wf.label.SFTPUploadFile")
public class SFTPUploadFile extends SecureFileTransferBase {

	@Required
	@FileName(existing = false)
	@WorkflowExpression(semiExpression = true)
	@DisplayPriority(priority = 10)
	@DisplayName(value = "wf.workflows.file_or_directory")
	public String getFile() {
		return super.getFile();
	}

	@Required
	@DisplayPriority(priority = 11)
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
			// The checked property is the target directory, described through its public getter so
			// the context evaluates it as that property.
			Method readMethod = this.getClass().getMethod("getTargetDirectory"); //$NON-NLS-1$
			PropertyDescriptor pd = new PropertyDescriptor("getTargetDirectory", readMethod, null); //$NON-NLS-1$
			IEvaluationResult result = context.evaluate(getTargetDirectory(), pd);
			String value = (String) result.getValue();
			// Errored or dynamic values are skipped at design time; run repeats the wildcard test
			// on the target directory.
			if (value == null || result.isError() || !result.isStatic()) {
				return;
			}
			if (value.indexOf('*') != -1 || value.indexOf('?') != -1) {
				context.addMessage(Severity.ERROR, "wf.validate.expressions.invalid_filename", //$NON-NLS-1$
						new Object[] { value }, path.addProperty("targetDirectory")); //$NON-NLS-1$
			}
		} catch (Exception e) {
			// ignore
		}

	}

	// custom task

	private final static class EwfCustomStep extends EwfCustomStepBase {

		/**
		 * Local path after expression evaluation, set by initialize and resolved against the
		 * context in run.
		 */
		private String fileName;

		private EwfCustomStep(SFTPUploadFile config, IEwfTaskExecutionContext ctx) {
			super(config, ctx);
		}

		@Override
		protected void initialize() throws EwfRuntimeException {
			super.initialize();
			this.fileName = ctx.evaluateEwfSemiExpressionToString(file, false);
		}

		@Override
		public TaskResult run() throws Exception {
			// initialize runs first so fileName is evaluated for this run before it is resolved.
			initialize();
			if (targetDirectory.indexOf('*') != -1 || targetDirectory.indexOf('?') != -1) {
				return new TaskResult(new EwfRuntimeException("The target directory for upload " //$NON-NLS-1$
						+ targetDirectory + " cannot include * or ?. Please specify one particular file. Wildcards are not supported.")); //$NON-NLS-1$
			}
			IResource resourceFile = FileOperationUtils.resolvePathToContext(fileName, ctx);
			// exists is used rather than a file-only test, so a local directory also passes this
			// check.
			if (!resourceFile.exists()) {
				return new TaskResult(
						new EwfRuntimeException("File for uploading does not exist - " + resourceFile.getAbsolutePath())); //$NON-NLS-1$
			}
			// All connection settings except session parameters are set whether or not they are
			// null.
			SFTPClient client = new SFTPClient();
			client.setHost(EwfHostnameTools.getHost(url));
			client.setUser(username);
			client.setPassword(password);
			client.setPrivateKeyFilePath(privateKeyPath);
			// When getPort returns -1 the standard SSH port 22 is used; any other value is passed
			// on as is.
			client.setPort((EwfHostnameTools.getPort(url) != -1) ? EwfHostnameTools.getPort(url) : 22);
			client.setKnownHostsFilePath(knownHostsPath);
			if (sessionParameters != null) {
				client.setSessionParameters(sessionParameters);
			}
			// A false init ends the step with the client's message, so upload is only attempted on
			// an initialized client.
			boolean result = client.init();
			if (!result) {
				return new TaskResult(new EwfRuntimeException("Error initializing SFTP client - " + client.getErrMsg())); //$NON-NLS-1$
			}
			// A false upload result becomes a failed task naming the local path, the target and
			// the client's error text.
			result = client.upload(resourceFile, targetDirectory);
			if (!result) {
				return new TaskResult(new EwfRuntimeException(
						"Error uploading " + resourceFile.getAbsolutePath() + " to " + targetDirectory + ", server error: " + client.getErrMsg())); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return TaskResult.OK_RESULT;
		}

	}

}
