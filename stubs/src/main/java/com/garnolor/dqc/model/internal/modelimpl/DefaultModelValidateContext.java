// Stand-in for the host platform's validation-time environment: holds the model context it was built on.
package com.garnolor.dqc.model.internal.modelimpl;

import com.garnolor.dqc.model.environment.IModelContext;
import com.garnolor.dqc.model.environment.IModelValidateContext;

public class DefaultModelValidateContext implements IModelValidateContext {

    private final IModelContext modelContext;

    public DefaultModelValidateContext(IModelContext modelContext) {
        this.modelContext = modelContext;
    }

    @Override
    public IModelContext getModelContext() {
        return modelContext;
    }
}
