// Stand-in for the host platform's expression compiler interface.
package com.garnolor.dqc.expressions.compile;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.expressions.internal.elements.functions.FunctorFactoryBase;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;

public interface IGeneralExpressionCompiler {

    /** Makes the factory's function callable by its name (case-insensitive) in later compiles. */
    void registerFunctorFactory(FunctorFactoryBase factory);

    /**
     * Compiles the expression text.
     *
     * @param resultType type the result is converted to; null or ANY keeps the expression's own type
     * @throws ExpressionConfigException on a syntax error, an unknown name or incompatible types
     */
    IGeneralExpression compileWithException(String expression, DataTypeEnum resultType) throws ExpressionConfigException;
}
