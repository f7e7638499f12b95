/*
 * Adapts a workflow execution context to the model context interface so model elements can work
 * inside a workflow. Database support, the contributed support registry and model services are
 * looked up in, or registered with, the execution context's service registry on every call. The
 * file system, adapter support and launch support are fixed for each instance. The file system is
 * an EwfFileSystem over the same execution context.
 */
package com.garnolor.adt.internal.core.model.validation;

import com.garnolor.adt.core.IEwfExecutionContext;
import com.garnolor.dqc.commons.launch.DefaultLaunchSupport;
import com.garnolor.dqc.commons.launch.ILaunchSupport;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.model.environment.IModelContext;
import com.garnolor.dqc.model.environment.adapter.IAdapterSupport;
import com.garnolor.dqc.model.environment.contribution.IContributedSupport;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.internal.modelimpl.adapter.DefaultAdapterSupport;
import com.garnolor.dqc.resources.local.IFileSystem;

public class EwfModelContext implements IModelContext {

  private final IEwfExecutionContext executionContext;
  private final IFileSystem fileSystem;
  private final IAdapterSupport adapterSupport = new DefaultAdapterSupport();
  private final ILaunchSupport launchSupport = new DefaultLaunchSupport();


  public EwfModelContext(IEwfExecutionContext executionContext) {
    this.executionContext = executionContext;
    this.fileSystem = new EwfFileSystem(executionContext);
  }

  public IDatabaseSupport getDatabaseSupport() {
    IDatabaseSupport support = executionContext.getService(IDatabaseSupport.class);
    return support;
  }

  @Override
  public IFileSystem getFileSystem() {
    return fileSystem;
  }

  public IAdapterSupport getAdapterSupport() {
    return adapterSupport;
  }

  public ILaunchSupport getLaunchSupport() {
    return launchSupport;
  }

  public IContributedSupportRegistry getContributedSupportRegistry() {
    IContributedSupportRegistry reg = executionContext.getService(IContributedSupportRegistry.class);
    return reg;
  }

  /**
   * Returns null when no registry service is registered. Otherwise the registry's result is cast
   * to the requested type without a check, so a wrong entry fails only where the caller uses it.
   */
  public <T extends IContributedSupport> T getContributedSupport(Class<T> type) {
    IContributedSupportRegistry reg = getContributedSupportRegistry();
    if (reg == null) {
      return null;
    }
    return (T) reg.getSupport(type);
  }

  public <T> T getModelService(Class<T> type) {
    return executionContext.getService(type);
  }

  /**
   * Registers the service in the shared execution context, so getModelService and other users of
   * that context can see it.
   */
  public <T> void registerModelService(Class<T> type, T service) {
    executionContext.registerService(type, service);
  }


}
