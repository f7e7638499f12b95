package com.garnolor.adt.pme.handlers.steps;

/**
 * Binding of a namespace prefix used in a step's XPath expressions.
 */
public class PrefixNamespace {

	private String prefix;
	private String namespace;

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
}
