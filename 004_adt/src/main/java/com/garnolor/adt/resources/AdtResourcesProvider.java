/*
 * Fetches the plugin configuration's message resources on first use and caches them in a static
 * field, so every later getProvider call returns the same instance.
 */
package com.garnolor.adt.resources;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;

/**
 * Resource utility for ADT specific messages provider.
 * 
 */
public class AdtResourcesProvider {

  private static IMessageResources msgResource = null;
  
  private static void ensureResource() {
    // A non-null field means the lookup already happened, so it is not repeated.
    if (msgResource != null)
      return;
    msgResource = PluginConfiguration.getInstance().getMessageResources();
  }
  
  public static IMessageResources getProvider() {
    ensureResource();
    return msgResource;
  }
  
}
