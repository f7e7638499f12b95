// Stand-in for the host platform's base of expression function factories: a named function that builds calls of itself.
package com.garnolor.dqc.expressions.internal.elements.functions;

import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqc.expressions.model.util.IGeneralFunctionVariant;
import com.garnolor.dqc.expressions.model.util.IGeneralFunctor;

import java.util.ArrayList;
import java.util.List;

/**
 * The compiler resolves a call by {@link #getName()} (ignoring case) and hands the compiled
 * arguments to {@link #createFunctor}, which checks them.
 */
public abstract class FunctorFactoryBase {

    private final String name;
    private final List<IGeneralFunctionVariant> variants = new ArrayList<IGeneralFunctionVariant>();

    protected FunctorFactoryBase(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Records a signature, e.g. {@code addSignature("string", "string stepId, string name")}.
     */
    protected void addSignature(String returnType, String parameters) {
        variants.add(new Variant(returnType, parameters));
    }

    /** The signatures recorded by {@link #addSignature}. */
    public IGeneralFunctionVariant[] getVariants() {
        return variants.toArray(new IGeneralFunctionVariant[variants.size()]);
    }

    /** Builds a call of this function over the compiled arguments; throws if they do not fit. */
    public abstract IGeneralFunctor createFunctor(IGeneralExpression[] args) throws ExpressionConfigException;

    private final class Variant implements IGeneralFunctionVariant {
        private final String returnType;
        private final String parameters;

        private Variant(String returnType, String parameters) {
            this.returnType = returnType;
            this.parameters = parameters;
        }

        @Override
        public String toString() {
            return returnType + " " + name + "(" + parameters + ")";
        }
    }
}
