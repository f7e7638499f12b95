/*
 * Immutable pair of flags from semi-expression validation: whether the text parsed without errors,
 * and whether it is constant text only.
 */
package com.garnolor.adt.variables;

/**
 * Describes results of the semi-expression validation.
 */
public class SemiExpressionDescriptor {
    private final boolean valid;
    private final boolean constantText;
    
    public SemiExpressionDescriptor(boolean valid, boolean constantText) {
        super();
        this.valid = valid;
        this.constantText = constantText;
    }
    public boolean isValid() {
        return valid;
    }
    public boolean isConstantText() {
        return constantText;
    }
    
    
}
