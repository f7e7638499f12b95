package com.garnolor.adt;

import com.garnolor.adt.runtime.WorkflowInvocationInfo;
import com.garnolor.adt.services.IRemoteWorkflowService;
import com.garnolor.adt.services.RpcWorkflowInvocationInfo;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.server.bin.IOnlineCtlCommand;
import com.garnolor.dqc.server.bin.IllegalCommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

/**
 * onlinectl command that starts a workflow specified by it's name without waiting
 * for finishing the workflow. If no workflow execution of the specified name is 
 * currently in progress, a new such instance is started immediately and the command
 * returns with the exit code 0. Otherwise, either an informational message is printed
 * to the console or the new instance is deferred until the currently running instance
 * finishes.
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
 *   malformed command syntax - specified by IOnlineCtlCommand.execute() 
 *          
 *   18   workflow service not found, workflow engine may not be running
 * </pre><br>
 *
 */
public class TriggerWorkflowCommand implements IOnlineCtlCommand {

    protected final IMessageResources res;

    /**
     * Creates a new command.
     * @param res resources used for formatting messages output by the command
     */
    public TriggerWorkflowCommand(IMessageResources res) {
        this.res = res;
    }

    /**
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getName()
     */
    public String getName() {
        return "startWorkflow";
    }

    /**
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getArgumentHint() 
     */
    public String getArgumentHint() {
        return "workflowName [varName_1=value_1 ... varName_n=value_n]";
    }

    /**
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getUsage()
     */
    public String getUsage() {
        return "workflow.console.triggerWorkflow.usage";
    }

    /**
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getCategory()
     */
    public String getCategory() {
        return "workflow.console.usage.workflowCommands";
    }

    /*
    (non-Javadoc)
    @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#execute(ILogger, IRpcConnection, String[])
    */
    public int execute(ILogger logger, IRpcConnection connection, String[] args) throws IllegalCommandSyntaxException, Exception {
        IRemoteWorkflowService svc = (IRemoteWorkflowService) connection.lookup(IRemoteWorkflowService.class);
        if (svc == null) {
            logger.fatal(res.getMessage("workflow.console.workflowServiceNotFound"));
            return 18;
        }
        // The instance id is discarded, and the exit code is 0 even when the workflow was not
        // started.
        runWorkflow(logger, svc, args);
        return 0;
    }

    /**
     * Expects args[0] as the workflow name and every further argument as name=value. Returns the
     * instance id only for STARTED or DEFERRED; otherwise logs the server's explanation and
     * returns null.
     */
    protected String runWorkflow(ILogger logger, IRemoteWorkflowService svc, String[] args) throws IllegalCommandSyntaxException {
        if (args.length < 1) {
            throw new IllegalCommandSyntaxException(res.getMessage("workflow.console.triggerWorkflow.noWorkflowName"));
        }
        String workflowName = args[0];
        // The order of the pairs follows the command line, and a repeated name is sent once for
        // each time it appears.
        List<String[]> params = new ArrayList<>(); // key-value pairs
        for (int i = 1; i < args.length; ++i) {
            // Only the first '=' splits, so a value may itself contain '='; for "a=b=c" the name
            // is "a" and the value is "b=c".
            int index = args[i].indexOf('=');
            if (index == -1) {
                throw new IllegalCommandSyntaxException(res.getMessage("workflow.console.triggerWorkflow.missingParam"));
            }
            // The name is trimmed but the value is not, so " x = 1" gives the name "x" and the
            // value " 1".
            String name = args[i].substring(0, index).trim();
            // substring never returns null, so this check and the value check below never throw;
            // an empty name or value passes through.
            if (name == null) {
                throw new IllegalCommandSyntaxException(res.getMessage("workflow.console.triggerWorkflow.emptyParamName"));
            }
            String value = args[i].substring(index + 1);
            if (value == null) {
                throw new IllegalCommandSyntaxException(res.getMessage("workflow.console.triggerWorkflow.emptyParamValue"));
            }
            params.add(new String[]{name, value});
        }
        // Each element of the array is a two-element {name, value} pair.
        RpcWorkflowInvocationInfo info = svc.runWorkflow(workflowName, params.toArray(new String[params.size()][]));
        logger.info(res.getMessage("workflow.console.triggerWorkflow.status", new Object[] {workflowName, info.getWorkflowInstanceId(), info.getState()}));
        // Both STARTED and DEFERRED count as success: a deferred instance still has an id that can
        // be polled later.
        if (info.getState() == WorkflowInvocationInfo.WorkflowInvocationState.STARTED || info.getState() == WorkflowInvocationInfo.WorkflowInvocationState.DEFERRED) {
            return info.getWorkflowInstanceId();
        } else {
            logger.info(res.getMessage("workflow.console.triggerWorkflow.explanation", new Object[] {info.getExplanation()}));
            return null;
        }
    }
    
}
