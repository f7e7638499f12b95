// Stand-in for the host platform's runtime configuration: a plain bean read from and written to the -runtimeConfig file.
package com.garnolor.dqc.processor.bin.config;

import com.garnolor.dqc.model.environment.contribution.IContributedSupport;
import com.garnolor.dqc.model.internal.modelimpl.config.PathVariable;

/**
 * Runtime configuration of an engine run: file system roots, path variables, data sources and
 * database drivers, URL and SMTP server resources, the resources folder, named resources, contributed
 * supports (each names its class) and the parallelism level.
 */
public class RuntimeConfiguration {
    private String[] fsRoots;
    private PathVariable[] pathVariables;
    private DataSourceConfig[] dataSources;
    private DatabaseDriverConfig[] databaseDrivers;
    private UrlResourceConfig[] urlResources;
    private SmtpResourceConfig[] smtpResources;
    private String resourcesFolder;
    private ResourceConfiguration[] resources;
    private IContributedSupport[] contributedSupports;
    private int parallelismLevel = 1;

    public String[] getFsRoots() {
        return fsRoots;
    }

    public void setFsRoots(String[] fsRoots) {
        this.fsRoots = fsRoots;
    }

    public PathVariable[] getPathVariables() {
        return pathVariables;
    }

    public void setPathVariables(PathVariable[] pathVariables) {
        this.pathVariables = pathVariables;
    }

    public DataSourceConfig[] getDataSources() {
        return dataSources;
    }

    public void setDataSources(DataSourceConfig[] dataSources) {
        this.dataSources = dataSources;
    }

    public DatabaseDriverConfig[] getDatabaseDrivers() {
        return databaseDrivers;
    }

    public void setDatabaseDrivers(DatabaseDriverConfig[] databaseDrivers) {
        this.databaseDrivers = databaseDrivers;
    }

    public UrlResourceConfig[] getUrlResources() {
        return urlResources;
    }

    public void setUrlResources(UrlResourceConfig[] urlResources) {
        this.urlResources = urlResources;
    }

    public SmtpResourceConfig[] getSmtpResources() {
        return smtpResources;
    }

    public void setSmtpResources(SmtpResourceConfig[] smtpResources) {
        this.smtpResources = smtpResources;
    }

    public String getResourcesFolder() {
        return resourcesFolder;
    }

    public void setResourcesFolder(String resourcesFolder) {
        this.resourcesFolder = resourcesFolder;
    }

    public ResourceConfiguration[] getResources() {
        return resources;
    }

    public void setResources(ResourceConfiguration[] resources) {
        this.resources = resources;
    }

    public IContributedSupport[] getContributedSupports() {
        return contributedSupports;
    }

    public void setContributedSupports(IContributedSupport[] contributedSupports) {
        this.contributedSupports = contributedSupports;
    }

    public int getParallelismLevel() {
        return parallelismLevel;
    }

    public void setParallelismLevel(int parallelismLevel) {
        this.parallelismLevel = parallelismLevel;
    }
}
