package com.garnolor.adt.task.base;

import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Server;
import com.garnolor.dqc.commons.annotations.SupportedAuthentications;
import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.environment.contribution.IUrlResourceSupport;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

/**
 * Supplies a URL resource by the name of one registered in the environment, with no authentication
 * or basic authentication allowed. The name may be a semi-expression. It is evaluated at run time
 * and then resolved through the URL resource support found in the context's contributed support
 * registry.
 */
public class URLResourceBean implements IUrlResourceConfig {

    private String urlResourceName;

    @DisplayPriority(priority = 1)
    @Server(type = "generic")
    @SupportedAuthentications({ "none", "basic" })
    @WorkflowExpression(semiExpression = true)
    public String getUrlResourceName() {
        return urlResourceName;
    }

    public void setUrlResourceName(String urlResourceName) {
        this.urlResourceName = urlResourceName;
    }

    @Override
    public IUrlResource urlResourceConf(IEwfTaskExecutionContext ctx) {
        IContributedSupportRegistry contributedSupportRegistry = ctx.getService(IContributedSupportRegistry.class);
        IUrlResourceSupport urlResourceSupport = (IUrlResourceSupport) contributedSupportRegistry.getSupport(IUrlResourceSupport.class);
        IUrlResource urlResource = urlResourceSupport.getUrlByName(ctx.evaluateEwfSemiExpressionToString(urlResourceName, false));
        return urlResource;
    }

    @Override
    public void validate(final IValidationContext context, PathContext path) {

    }
}
