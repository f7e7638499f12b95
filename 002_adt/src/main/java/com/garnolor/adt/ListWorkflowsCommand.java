package com.garnolor.adt;

import com.garnolor.adt.services.IRemoteWorkflowService;
import com.garnolor.adt.services.RpcWorkflowInfo;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.server.bin.IOnlineCtlCommand;
import com.garnolor.dqc.server.bin.IllegalCommandSyntaxException;

/**
 * onlinectl command for listing names of available workflows
 * <pre>
 * Exit values
 *   0    available workflows were listed
 *   18   service for manipulating with workflow components not found, 
 *        workflow engine may not be running
 * </pre><br>
 *
 */
public class ListWorkflowsCommand implements IOnlineCtlCommand {

    private final IMessageResources res;

    /**
     * Creates a new command.
     * @param res resources used for formatting messages output by the command
     */
    public ListWorkflowsCommand(IMessageResources res) {
        this.res = res;
    }

    /**
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getName()
     */
    public String getName() {
        return "listWorkflows";
    }

    /**
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getArgumentHint() 
     */
    public String getArgumentHint() {
        return null;
    }

    /**
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getUsage()
     */
    public String getUsage() {
        return "workflow.console.listWorkflows.usage";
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
        // A null lookup result means the workflow engine is unreachable, which gives exit code 18.
        IRemoteWorkflowService svc = (IRemoteWorkflowService) connection.lookup(IRemoteWorkflowService.class);
        if (svc == null) {
            logger.fatal(res.getMessage("workflow.console.workflowServiceNotFound"));
            return 18;
        }
        // Any arguments are ignored; every available workflow is listed.
        RpcWorkflowInfo[] workflows = svc.listWorkflows();
        for (RpcWorkflowInfo workflow : workflows) {
            // Printed to standard output with a four-space indent, and the description is appended
            // only when one is present.
            System.out.print("    " + workflow.getWorkflowId() + " " + workflow.getName());
            if (workflow.getDescription() != null) {
                System.out.print(" " + workflow.getDescription());
            }
            System.out.println();
        }
        return 0;
    }

}
