package com.garnolor.adt;

import com.garnolor.adt.services.IRemoteWorkflowService;
import com.garnolor.adt.services.RpcWorkflowInfo;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.WildcardMatcher;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.server.bin.IOnlineCtlCommand;
import com.garnolor.dqc.server.bin.IllegalCommandSyntaxException;

/**
 * onlinectl command for listing currently running instances of workflows.
 * <pre>
 * Arguments:
 *   wildcard* Optional. If specified, at least one wildcard
 *             pattern has to be supplied. Only the workflows
 *             matching the given wildcard patterns are
 *             printed to the output.
 *
 * Exit values:
 *   0    running workflows were listed
 *   18   workflow service not found, workflow engine may not be running
 * </pre>
 *
 */
public class ListRunningWorkflowsCommand implements IOnlineCtlCommand {

    private final IMessageResources res;

    /**
     * Creates a new command.
     * @param res resources used for formatting messages output by the command
     */
    public ListRunningWorkflowsCommand(IMessageResources res) {
        this.res = res;
    }

    /**
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getName()
     */
    public String getName() {
        return "listRunningWorkflows";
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
        return "workflow.console.listRunningWorkflows.usage";
    }

    /**
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getCategory()
     */
    public String getCategory() {
        return "workflow.console.usage.workflowCommands";
    }

    /**
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#execute(ILogger, IRpcConnection, String[])
     */
    public int execute(ILogger logger, IRpcConnection connection, String[] args) throws IllegalCommandSyntaxException, Exception {
        // Without the service the command prints nothing and returns 18.
        IRemoteWorkflowService svc = (IRemoteWorkflowService) connection.lookup(IRemoteWorkflowService.class);
        if (svc == null) {
            logger.fatal(res.getMessage("workflow.console.workflowServiceNotFound"));
            return 18;
        }
        // A null matcher means no patterns were given, and then every running workflow is printed.
        WildcardMatcher wm = createWildcardMatcher(args);

        RpcWorkflowInfo[] workflows = svc.listRunningWorkflows();
        for (RpcWorkflowInfo workflow : workflows) {
            // Patterns are matched against the workflow id, not the display name.
            if (wm == null || wm.accepts(workflow.getWorkflowId())) {
                // Output goes straight to standard output rather than the logger, so it appears
                // even when logging is filtered; workflows are indented two spaces and their
                // instances four, to show nesting.
                System.out.print("  " + workflow.getWorkflowId() + " " + workflow.getName());
                if (workflow.getDescription() != null) {
                    System.out.print(" " + workflow.getDescription());
                }
                System.out.println();
                // A workflow with a null or empty instance array prints only its own line.
                if (workflow.getInstances() != null && workflow.getInstances().length > 0) {
                    for (RpcWorkflowInfo.RpcWorkflowInstanceInfo inst : workflow.getInstances()) {
                        System.out.println("    " + inst.getInstanceId() + " " + inst.getStatus());
                    }
                }
            }
        }
        return 0;
    }

    private WildcardMatcher createWildcardMatcher(String[] wildcards) {
        WildcardMatcher wm = null;
        if (wildcards != null && wildcards.length > 0) {
            // The boolean argument is passed as is; its meaning is defined by WildcardMatcher.
            wm = new WildcardMatcher(wildcards, false);
        }
        return wm;
    }

}
