// Stand-in for the host platform's self-validating configuration bean: called for every such bean a validation walk reaches.
package com.garnolor.dqc.model.validation;

public interface IValidatedConfigElement {

    void validate(IValidationContext context, PathContext path);
}
