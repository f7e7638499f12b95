// Stand-in for the host platform's compiled function call (made by a functor factory).
package com.garnolor.dqc.expressions.model.util;

public interface IGeneralFunctor extends IGeneralExpression {
}
