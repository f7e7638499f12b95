// Stand-in for the host platform's base class of evaluable expression instances.
package com.garnolor.dqc.expressions.model.elements;

import com.garnolor.dqc.expressions.model.util.IGeneralExpression;

public abstract class AbstractExpressionInstance implements IGeneralExpression.IGeneralExpressionInstance {
}
