/*
 * Builds and caches one event client per named server from that server's registered connection
 * settings. getServerConfig looks the settings up through the contributed support registry, and
 * checkServerConfig validates them. getClient returns a cached client when one exists; otherwise
 * it runs both steps, derives the GraphQL and subscription endpoints from the API URL, and stores
 * the new client.
 */
package com.garnolor.adt.notification.server;

import com.garnolor.adt.scheduler.server.SchedulerEnvironment;
import com.garnolor.adt.web.SourceConfigBean;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.mmm.external.events.client.EventClient;
import com.garnolor.mmm.external.events.client.EventClientImpl;
import com.garnolor.one2.client.config.AuthConfig;
import com.garnolor.one2.client.config.IOne2Resource;
import com.garnolor.one2.client.config.IOne2Support;
import com.garnolor.one2.client.config.MMMConfig;

import java.util.HashMap;
import java.util.Map;

public class NotificationEnvironment extends SchedulerEnvironment {
  /**
   * Keyed by server name; entries are only added, never removed, so a server's settings are read
   * once, on its first successful getClient call.
   */
  private Map<String, EventClient> clients = new HashMap<>();

  public NotificationEnvironment(SourceConfigBean[] sources, String resourcesFolder, IServerConfig serverConfig, ILogger logger) throws ConfigException {
    super(sources, resourcesFolder, serverConfig, logger);
  }

  /**
   * Returns null when the registry or the support is not available, so callers must pass the
   * result through checkServerConfig before using it.
   */
  public IOne2Resource getServerConfig(String serverName) {
    IContributedSupportRegistry csr = (IContributedSupportRegistry)getService(IContributedSupportRegistry.class);
    if (csr == null) {
      return null;
    }
    IOne2Support one2 = (IOne2Support)csr.getSupport(IOne2Support.class);
    if (one2 == null) {
      return null;
    }

    return one2.getOneResource(serverName);
  }

  /**
   * Checks run in order and the first failure's localized message is returned; null means the
   * resource has auth settings and a non-blank API URL.
   */
  public String checkServerConfig(String serverName, IOne2Resource resource) {
    if (resource == null) {
      IMessageResources mr = PluginConfiguration.getInstance().getMessageResources();
      return mr.getMessage("not.serverNotFound", new Object[]{serverName});
    }

    AuthConfig auth = resource.getConfiguration().getAuth();
    if (auth == null) {
      IMessageResources mr = PluginConfiguration.getInstance().getMessageResources();
      return mr.getMessage("not.serverNoAuth", new Object[]{serverName});
    }

    MMMConfig mmm = resource.getConfiguration().getMmm();
    if (mmm == null) {
      IMessageResources mr = PluginConfiguration.getInstance().getMessageResources();
      return mr.getMessage("not.serverNoMmm", new Object[]{serverName});
    }

    // A URL that is empty or only whitespace counts as missing.
    if (StringUtil.trimToNull(mmm.getApiUrl()) == null) {
      IMessageResources mr = PluginConfiguration.getInstance().getMessageResources();
      return mr.getMessage("not.serverNoApiUrl", new Object[]{serverName});
    }

    return null;
  }

  public EventClient getClient(String serverName) {
    // A cached client is returned without checking the settings again.
    EventClient client = this.clients.get(serverName);
    if (client != null) {
      return client;
    }

    IOne2Resource resource = getServerConfig(serverName);
    String msg = checkServerConfig(serverName, resource);
    if (msg != null) {
      throw new IllegalStateException(msg);
    }

    AuthConfig auth = resource.getConfiguration().getAuth();
    MMMConfig mmm = resource.getConfiguration().getMmm();
    String graphQL = StringUtil.trimToNull(mmm.getApiUrl());
    // websocket endpoint: http(s) -> ws(s), last path segment replaced by "subscriptions"
    String subscription = graphQL.replaceFirst("^http(s?):", "ws$1:")
      .replaceFirst("\\/[^\\/]*$", "/subscriptions");
    client = new EventClientImpl(graphQL, subscription, auth.getUser(), auth.getPassword());

    // Only valid settings reach this point, so a failed lookup is retried on the next call.
    this.clients.put(serverName, client);
    return client;
  }

}
