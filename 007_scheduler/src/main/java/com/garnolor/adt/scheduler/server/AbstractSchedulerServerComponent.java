/*
 * Configuration bean for a scheduler server component. It holds the workflow sources, the
 * resources folder and the result persister that the component instance reads when it is
 * constructed, and it declares the WorkflowServices capability as required.
 */
package com.garnolor.adt.scheduler.server;

import com.garnolor.adt.scheduler.persister.IRunResultPersister;
import com.garnolor.adt.web.SourceConfigBean;
import com.garnolor.dqc.commons.annotations.DisableProtocol;
import com.garnolor.dqc.commons.annotations.FolderName;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.server.services.BaseServerComponent;

public abstract class AbstractSchedulerServerComponent extends BaseServerComponent
{
    /**
     * Marked required. The component instance also rejects a null value with a ConfigException.
     */
    private IRunResultPersister resultPersister;

    private SourceConfigBean[] sources;
    private String resourcesFolder;

    public AbstractSchedulerServerComponent()
    {
    }

    public String[] requiredCapabilities()
    {
        // Reported through the instance's getRequiredCapabilities.
        return new String[] {"WorkflowServices"};
    }

    public SourceConfigBean[] getSources()
    {
        return sources;
    }

    public void setSources(SourceConfigBean[] sources)
    {
        this.sources = sources;
    }

    @Required
    @FolderName(existing=false)
    @DisableProtocol(resource=true)
    public String getResourcesFolder()
    {
        return resourcesFolder;
    }

    public void setResourcesFolder(String resourcesPath)
    {
        this.resourcesFolder = resourcesPath;
    }

    @Required
    public IRunResultPersister getResultPersister()
    {
        return resultPersister;
    }

    public void setResultPersister(IRunResultPersister resultPersister)
    {
        this.resultPersister = resultPersister;
    }
}
