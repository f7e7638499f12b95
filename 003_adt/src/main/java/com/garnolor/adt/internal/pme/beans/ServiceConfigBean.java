package com.garnolor.adt.internal.pme.beans;

import com.garnolor.adt.pme.core.IPmeServiceHandlerConfig;

import java.io.File;

/**
 * Content of one service definition file: the service name, its implementation and the role a
 * caller needs. The file it was read from is set by the code after loading.
 */
public class ServiceConfigBean {

	private String name;
	private IPmeServiceHandlerConfig implementation;
	private String requiredRole;
	private File configFile;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public IPmeServiceHandlerConfig getImplementation() {
		return implementation;
	}

	public void setImplementation(IPmeServiceHandlerConfig implementation) {
		this.implementation = implementation;
	}

	public String getRequiredRole() {
		return requiredRole;
	}

	public void setRequiredRole(String requiredRole) {
		this.requiredRole = requiredRole;
	}

	public File getConfigFile() {
		return configFile;
	}

	public void setConfigFile(File configFile) {
		this.configFile = configFile;
	}
}
