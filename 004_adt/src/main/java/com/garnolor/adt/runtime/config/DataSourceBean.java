package com.garnolor.adt.runtime.config;

/**
 * Item of WorkflowConfigBean; it holds nothing the configuration reads yet.
 */
public class DataSourceBean {
}
