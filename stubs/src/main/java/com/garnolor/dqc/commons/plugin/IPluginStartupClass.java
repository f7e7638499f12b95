// Stand-in for the host platform's plug-in start hook: listed in META-INF/services, called once when plug-ins load.
package com.garnolor.dqc.commons.plugin;

public interface IPluginStartupClass {

    void pluginStart(PluginConfiguration config);
}
