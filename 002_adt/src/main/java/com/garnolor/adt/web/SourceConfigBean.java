package com.garnolor.adt.web;

/**
 * A source of workflows or jobs in a server component's configuration: an id and a folder path,
 * relative to the server root.
 */
public class SourceConfigBean {
	/**
	 * Both fields are null until set; the setters check nothing.
	 */
	private String id;
	private String path;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
