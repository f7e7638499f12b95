/*
 * Downloads one remote file over SFTP into a local directory as a workflow task. Like the SCP
 * variant, it re-exposes inherited properties with editor metadata and flags a fixed file value
 * with * or ? during validation. createInstance builds the step that runs. The step evaluates the
 * target directory and checks for wildcards and that the local directory exists. It then
 * configures an SFTPClient, which must initialize successfully before download is called.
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
@DisplayName(value = "wf.label.SFTPDownloadFile")
public class SFTPDownloadFile extends SecureFileTransferBase {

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
			// A null, errored or dynamic result cannot be checked at design time; run applies the
			// same wildcard test later.
			if (value == null || result.isError() || !result.isStatic()) {
				return;
			}
			if (value.indexOf('*') != -1 || value.indexOf('?') != -1) {
				context.addMessage(Severity.ERROR, "validator.invalid_filename_wildcards", //$NON-NLS-1$
						new Object[] { value }, path.addProperty("file")); //$NON-NLS-1$
			}
		} catch (Exception e) {
			// ignore
		}

	}

	// custom task

	private final static class EwfCustomStep extends EwfCustomStepBase {

		/**
		 * Evaluated target directory, filled in by initialize before run resolves it.
		 */
		protected String directoryName;

		private EwfCustomStep(SFTPDownloadFile config, IEwfTaskExecutionContext ctx) {
			super(config, ctx);
		}

		public void initialize() throws EwfRuntimeException {
			super.initialize();
			this.directoryName = ctx.evaluateEwfSemiExpressionToString(targetDirectory, false);
		}

		public TaskResult run() throws Exception {
			// run invokes initialize itself, so directoryName is set before the directory is
			// resolved.
			initialize();
			if (file.indexOf('*') != -1 || file.indexOf('?') != -1) {
				return new TaskResult(new EwfRuntimeException("The file to download " + file //$NON-NLS-1$
						+ " cannot include * or ?. Please specify one particular file. Wildcards are not supported.")); //$NON-NLS-1$
			}
			IResource directory = FileOperationUtils.resolvePathToContext(directoryName, ctx);
			// Anything that is not an existing directory fails here, before any connection is
			// attempted.
			if (!directory.isDirectory()) {
				return new TaskResult(
						new EwfRuntimeException("Directory where to download does not exist - " + directory.getAbsolutePath())); //$NON-NLS-1$
			}
			// Host, user, password, key path, port and known hosts are all set, null or not; only
			// session parameters are guarded.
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
			// Initialization must succeed first; on false the step stops with the client's message
			// and download is never called.
			boolean result = client.init();
			if (!result) {
				return new TaskResult(new EwfRuntimeException("Error initializing SFTP client - " + client.getErrMsg())); //$NON-NLS-1$
			}
			// The same result variable is reused, and a failed download again reports the client's
			// error text.
			result = client.download(file, directory);
			if (!result) {
				return new TaskResult(new EwfRuntimeException("Error downloading " + file + " to " + directory.getAbsolutePath() + " - " //$NON-NLS-1$ //$NON-NLS-2$
						+ client.getErrMsg()));
			}
			return TaskResult.OK_RESULT;
		}

	}

}
