// Stand-in for the host platform's validation-time environment: gives access to the model context.
package com.garnolor.dqc.model.environment;

public interface IModelValidateContext {

    IModelContext getModelContext();
}
