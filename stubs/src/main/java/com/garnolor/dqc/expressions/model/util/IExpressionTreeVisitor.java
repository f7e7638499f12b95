// Stand-in for the host platform's visitor of compiled expression trees.
package com.garnolor.dqc.expressions.model.util;

public interface IExpressionTreeVisitor {

    void visitPreorder(IGeneralExpression expression);

    void visitPostorder(IGeneralExpression expression);
}
