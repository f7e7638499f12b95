/*
 * Builds a named service from its configuration bean, creating the handler from the bean's
 * implementation with the given context, and runs requests through it. Execution checks the
 * required role first, then sets the stack's root and current variables to the request before the
 * handler sees it. Artifact queries go straight to the handler.
 */
package com.garnolor.adt.internal.pme.engine;

import com.garnolor.adt.internal.pme.beans.ServiceConfigBean;
import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.adt.pme.core.IPmeService;
import com.garnolor.adt.pme.core.IPmeServiceHandlerConfig;
import com.garnolor.adt.pme.core.PmeAuthorizationException;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.adt.pme.core.PmeException;

import java.io.InputStream;
import java.util.Collection;

import org.w3c.dom.Element;

public class ServiceImpl implements IPmeService {

    private final String name;
    private final IPmeServiceHandlerConfig.IServiceHandler handler;
    private final String requiredRole;

    public ServiceImpl(ServiceConfigBean bean, IPmeConfigContext ctx) throws PmeConfigException {
        // Both checks run before the handler is created, so a bean missing either fails with the
        // context's artifact name.
        PmeConfigUtil.assertNotNull(bean.getName(), "service name is missing", ctx);
        PmeConfigUtil.assertNotNull(bean.getImplementation(), "service implementation is missing", ctx);

        this.name = bean.getName();
        this.handler = bean.getImplementation().createHandler(ctx);
        this.requiredRole = bean.getRequiredRole();
    }

    @Override
    public InputStream getArtifact(String name) {
        return handler.getArtifact(name);
    }

    @Override
    public Collection<String> getArtifactNames() {
        return handler.getArtifactNames();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Element execute(Element request, IPmeExecutionContext execCtx) throws PmeException {
        // A null required role means no role check; otherwise the caller must hold the role, or
        // nothing is executed.
        if (requiredRole != null && !execCtx.getIdentity().hasRole(requiredRole)) {
            throw new PmeAuthorizationException();
        }
        
        execCtx.getStack().setRootVariable(request);
        execCtx.getStack().setCurrentVariable(request);
        
        return handler.execute(request, execCtx);
    }

}
