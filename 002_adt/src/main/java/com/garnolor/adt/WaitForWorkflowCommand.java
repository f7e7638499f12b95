package com.garnolor.adt;

import com.garnolor.adt.services.IRemoteWorkflowService;
import com.garnolor.adt.services.RpcWorkflowInfo;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.WildcardMatcher;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.server.bin.IOnlineCtlCommand;
import com.garnolor.dqc.server.bin.IllegalCommandSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * onlinectl command that blocks execution until no instances of the specified
 * workflows are running. If no instances of any of the specified
 * workflows are currently running, this command immediately returns.
 * <pre>
 * Arguments:
 *   wfName1 Optional wildcard pattern of workflow names
 *         .
 *         .
 *         .
 *   wfNameN Optional wildcard pattern of workflow names
 * 
 * Exit values:
 *   0    no instance of the specified workflows is running
 *   16   thread in which the command is running was interrupted
 *   18   workflow service not found, workflow engine may not be running
 * </pre><br>
 *
 */
public class WaitForWorkflowCommand implements IOnlineCtlCommand {

    private final IMessageResources res;

    /**
     * Creates a new command.
     * @param res resources used for formatting messages output by the command
     */
    public WaitForWorkflowCommand(IMessageResources res) {
        this.res = res;
    }

    /*
    (non-Javadoc)
    @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getName()
    */
    public String getName() {
        return "waitForWorkflowCompletion";
    }

    /**
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getArgumentHint() 
     */
    public String getArgumentHint() {
        return "wfName_1 [wfName_2 ... wfName_N]";
    }

    /*
    (non-Javadoc)
    @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getUsage()
    */
    public String getUsage() {
        return "workflow.console.waitForWorkflow.usage";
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
        // If the service cannot be found, the command returns 18 before any waiting happens.
        IRemoteWorkflowService svc = (IRemoteWorkflowService) connection.lookup(IRemoteWorkflowService.class);
        if (svc == null) {
            logger.fatal(res.getMessage("workflow.console.workflowServiceNotFound"));
            return 18;
        }
        // With no arguments the matcher is null, and the command waits for every running workflow
        // to finish.
        WildcardMatcher wm = createWildcardMatcher(args);

        // Polls the running list once a second until nothing matches, with no timeout, so it
        // returns at once when nothing is running.
        while (true) {
            List<RpcWorkflowInfo> workflows = filterWorkflows(wm, svc.listRunningWorkflows());
            if (workflows.isEmpty()) {
                logger.info(res.getMessage("workflow.console.waitForWorkflowFinished"));
                return 0;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt returns 16 without waiting further; the workflows themselves are
                // not affected.
                logger.warn(res.getMessage("workflow.console.waitForWorkflow.interrupted"));
                return 16;
            }
        }
    }

    private WildcardMatcher createWildcardMatcher(String[] wildcards) {
        WildcardMatcher wm = null;
        if (wildcards != null && wildcards.length > 0) {
            wm = new WildcardMatcher(wildcards, false);
        }
        return wm;
    }

    /**
     * A null matcher passes the whole array through unchanged; otherwise only workflows whose id
     * matches a pattern are kept.
     */
    private List<RpcWorkflowInfo> filterWorkflows(WildcardMatcher wm, RpcWorkflowInfo[] workflows) {
        if (wm == null) {
            return Arrays.asList(workflows);
        }
        List<RpcWorkflowInfo> filtered = new ArrayList<>();
        for (RpcWorkflowInfo workflow : workflows) {
            // Matching is on the workflow id, consistent with listRunningWorkflows.
            if (wm.accepts(workflow.getWorkflowId())) {
                filtered.add(workflow);
            }
        }
        return filtered;
    }

}
