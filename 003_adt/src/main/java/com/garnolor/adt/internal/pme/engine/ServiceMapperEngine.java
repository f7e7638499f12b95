/*
 * Builds the service container from configuration beans, giving each service a local context for
 * its own config file, and starts the configured receivers against it. Receivers call back through
 * this container to find services by name and to make execution contexts, each with its own
 * correlation id and variable stack. The caller must invoke start after construction for any
 * receiver to run.
 */
package com.garnolor.adt.internal.pme.engine;

import com.garnolor.adt.internal.pme.beans.ServiceConfigBean;
import com.garnolor.adt.pme.core.IPmeCallContext;
import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.IPmeDebugRecord;
import com.garnolor.adt.pme.core.IPmeDebugRecordProvider;
import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.adt.pme.core.IPmeService;
import com.garnolor.adt.pme.core.IPmeServiceContainer;
import com.garnolor.adt.pme.core.IPmeStack;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.adt.pme.core.PmeException;
import com.garnolor.adt.pme.core.receivers.IPmeReceiver;
import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class ServiceMapperEngine implements IPmeServiceContainer {

    private final Map<String, ServiceImpl> services = new CaseInsensitiveKeyMap();
    private final IPmeReceiver[] receivers;
    private final IPmeConfigContext ctx;
    private final IPmeDebugRecordProvider debugRecordProvider;

    public ServiceMapperEngine(Collection<ServiceConfigBean> svcBeans, IPmeConfigContext ctx, IPmeReceiver[] receivers, IPmeDebugRecordProvider debugRecordProvider) throws PmeConfigException {
        this.ctx = ctx;
        this.debugRecordProvider = debugRecordProvider;
        for (ServiceConfigBean configBean : svcBeans) {
            // The service and its handler are created before the uniqueness check, so a duplicate
            // is still built and then dropped; the first service with a given name is kept.
            ServiceImpl serviceImpl  = new ServiceImpl(configBean, ctx.createLocalContext(configBean.getConfigFile()));
            if (services.containsKey(serviceImpl.getName())) {
                ctx.getLogger().warn("Service '" + serviceImpl.getName() + "' does not have unique name. It is not registered.");
                continue;
            }
            services.put(serviceImpl.getName(), serviceImpl);
        }
        
        this.receivers = receivers;
    }
    
    public void start() throws PmeException {
        for (IPmeReceiver receiver : receivers) {
            // Receivers start in array order with this container and the root context, not a local
            // one.
            receiver.start(this, ctx);
        }
    }

    @Override
    public Collection<IPmeService> getDefinedServices() {
        // The view is read-only but reflects the map.
        return Collections.<IPmeService>unmodifiableCollection(services.values());
    }

    @Override
    public IPmeService getServiceByName(String name) {
        return services.get(name);
    }

    @Override
    public IPmeExecutionContext makeExecutionContext(final IPmeCallContext context) {
        // Each call takes a fresh id from the shared sequence and a new stack, so executions do
        // not share variables.
        final long id = IdSequence.getInstance().next();
        final PmeStackImpl stack = new PmeStackImpl();
        
        return new IPmeExecutionContext() {
            
            @Override
            public long getCorrelationId() {
                return id;
            }
            
            @Override
            public IIdentity getIdentity() {
                // The identity is read from the call context on every call rather than captured
                // once.
                return context.getIdentity();
            }
            
            @Override
            public IPmeStack getStack() {
                return stack;
            }

            @Override
            public IPmeDebugRecord getDebugRecord() {
                // Each call asks the provider for a new record for this context.
                return debugRecordProvider.createRecord(this);
            }
        };
    }

    public IPmeReceiver[] getReceivers() {
        return receivers;
    }
}
