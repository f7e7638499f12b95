package com.garnolor.adt;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.services.IRemoteWorkflowService;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.server.bin.IllegalCommandSyntaxException;

/**
 * onlinectl command that starts a workflow specified by it's name and waits
 * for the workflow to finish.
 * <pre>
 * Arguments:
 *   workflowName    Required name of workflow to be started
 *   varName1=value1 Optional name-value pair denoting workflow variable 1
 *                   and its value
 *          .
 *          .
 *          .
 *   varNameN=valueN Optional name-value pair denoting workflow variable N
 *                   and its value
 *
 * Exit values:
 *   0    instance of the workflow was successfully executed
 *   16   thread in which the command is running was interrupted
 *   17   workflow instance was executed, but failed or was stopped
 *   18   workflow service not found, workflow engine may not be running
 * </pre><br>
 *
 */
public class ExecuteWorkflowCommand extends TriggerWorkflowCommand {

    /**
     * Creates a new command.
     * @param res resources used for formatting messages output by the command
     */
    public ExecuteWorkflowCommand(IMessageResources res) {
        super(res);
    }

    /*
    (non-Javadoc)
    @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getName()
    */
    public String getName() {
        return "executeWorkflow";
    }

    /*
    (non-Javadoc)
    @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getUsage()
    */
    public String getUsage() {
        return "workflow.console.executeWorkflow.usage";
    }

    /*
    (non-Javadoc)
    @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#execute(ILogger, IRpcConnection, String[])
    */
    public int execute(ILogger logger, IRpcConnection connection, String[] args) throws IllegalCommandSyntaxException, Exception {
        // The lookup returns null when the workflow engine is not running, which becomes exit code
        // 18, the same as in the other workflow commands.
        IRemoteWorkflowService svc = (IRemoteWorkflowService) connection.lookup(IRemoteWorkflowService.class);
        if (svc == null) {
            logger.fatal(res.getMessage("workflow.console.workflowServiceNotFound"));
            return 18;
        }
        // runWorkflow has already validated the arguments, so args[0] below always exists; it
        // returns null when the start was neither STARTED nor DEFERRED, and that null is then
        // passed to getWorkflowStatus as is.
        String workflowInstanceId = runWorkflow(logger, svc, args);
        // Polls once a second with no upper bound; only a finished state or an interrupt ends the
        // loop, and any status other than the three FINISHED values keeps it waiting.
        while (true) {
            EwfExecutionStatus status = svc.getWorkflowStatus(workflowInstanceId);
            if (status == EwfExecutionStatus.FINISHED_OK) {
                logger.info(res.getMessage("workflow.console.executeWorkflow.finished_ok", new Object[] {args[0]}));
                return 0;
            } else if (status == EwfExecutionStatus.FINISHED_STOP || status == EwfExecutionStatus.FINISHED_FAILURE) {
                logger.info(res.getMessage("workflow.console.executeWorkflow.finished_error", new Object[] {args[0], status}));
                return 17;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.warn(res.getMessage("workflow.console.executeWorkflow.interrupted"));
                return 16;
            }
        }
    }
    
}
