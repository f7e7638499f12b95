/*
 * Registers the plugin's five workflow onlinectl commands with OnlineCtl at plugin start and adds
 * two alternative names; each command gets the same message resources from the plugin
 * configuration.
 */
package com.garnolor.adt;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.plugin.IPluginStartupClass;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.server.bin.OnlineCtl;

/**
 * Plugin startup class registering the workflow onlinectl commands
 * <br>
 *
 */
public class ServerStartupClass implements IPluginStartupClass {

    /**
     * @see com.garnolor.dqc.commons.plugin.IPluginStartupClass#pluginStart(com.garnolor.dqc.commons.plugin.PluginConfiguration)
     */
    public void pluginStart(PluginConfiguration config) {
        IMessageResources res = config.getMessageResources();
        OnlineCtl.registerCommand(new ExecuteWorkflowCommand(res));
        OnlineCtl.registerCommand(new TriggerWorkflowCommand(res));
        OnlineCtl.registerCommand(new ListWorkflowsCommand(res));
        OnlineCtl.registerCommand(new ListRunningWorkflowsCommand(res));
        OnlineCtl.registerCommand(new WaitForWorkflowCommand(res));
        // "startWorkflow" is the name TriggerWorkflowCommand reports, so this pairs it with
        // "triggerWorkflow".
        OnlineCtl.registerCommandAlias("triggerWorkflow", "startWorkflow");
        // "waitForWorkflowCompletion" is WaitForWorkflowCommand's reported name; this pairs it
        // with "waitForWorkflow".
        OnlineCtl.registerCommandAlias("waitForWorkflow", "waitForWorkflowCompletion");
    }

}
