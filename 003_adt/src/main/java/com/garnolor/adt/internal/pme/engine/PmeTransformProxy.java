package com.garnolor.adt.internal.pme.engine;

import com.garnolor.adt.pme.core.IPmeExecutionContext;

/**
 * Exposes caller identity and correlation id to XSLT through the Xalan extension namespace built
 * from this class name.
 */
public class PmeTransformProxy {

    public static final String NAMESPACE = "http://www.garnolor.com/pme";
    public static final String XALAN_NAMESPACE = "xalan://" + PmeTransformProxy.class.getName();

    private final IPmeExecutionContext ctx;

    public PmeTransformProxy(IPmeExecutionContext ctx) {
        this.ctx = ctx;
    }
    
    public String getUserName() {
        return ctx.getIdentity().getName();
    }
    
    public boolean isUserInRole(String role) {
        // Role checks are delegated to the caller's identity.
        return ctx.getIdentity().hasRole(role);
    }
    
    public String getUserAttribute(String attName) {
        return ctx.getIdentity().getAttribute(attName);
    }
    
    public long getCorrelationId() {
        return ctx.getCorrelationId();
    }
    
}
