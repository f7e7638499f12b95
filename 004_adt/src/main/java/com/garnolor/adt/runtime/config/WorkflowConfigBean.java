/*
 * Bean holding workflow configuration: data sources, variables, path variables, file-system root
 * folders and a resources folder path. Each array is stored and returned as the same reference, so
 * changes made through a getter's result are seen by every holder. Fields that are never set stay
 * null.
 */
package com.garnolor.adt.runtime.config;

public class WorkflowConfigBean {
	private DataSourceBean[] dataSources;
	private VariableBean[] variables;
	private PathVariableBean[] pathVariables;
	private FolderBean[] fsRoots;
	private String resourcesFolder;

	public DataSourceBean[] getDataSources() {
		return dataSources;
	}

	public void setDataSources(DataSourceBean[] dataSources) {
		this.dataSources = dataSources;
	}

	public VariableBean[] getVariables() {
		return variables;
	}

	public void setVariables(VariableBean[] variables) {
		this.variables = variables;
	}

	public PathVariableBean[] getPathVariables() {
		return pathVariables;
	}

	public void setPathVariables(PathVariableBean[] pathVariables) {
		this.pathVariables = pathVariables;
	}

	public FolderBean[] getFsRoots() {
		return fsRoots;
	}

	public void setFsRoots(FolderBean[] fsRoots) {
		this.fsRoots = fsRoots;
	}

	public String getResourcesFolder() {
		return resourcesFolder;
	}

	public void setResourcesFolder(String resourcesFolder) {
		this.resourcesFolder = resourcesFolder;
	}
}
