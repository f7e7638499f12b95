// Stand-in for the host platform's visitor of expression instance trees.
package com.garnolor.dqc.expressions.model.util;

public interface IExpressionInstanceTreeVisitor {

    void visitPreorder(IGeneralExpression.IGeneralExpressionInstance instance);

    void visitPostorder(IGeneralExpression.IGeneralExpressionInstance instance);
}
