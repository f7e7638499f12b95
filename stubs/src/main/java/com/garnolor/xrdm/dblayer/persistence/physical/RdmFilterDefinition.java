// Stand-in for the host platform's relational layer (compile-only, no behaviour: reached only by the refused workflow server component): select filter.
package com.garnolor.xrdm.dblayer.persistence.physical;

import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;

import java.util.Collection;

public class RdmFilterDefinition {

    public void addColumnOrderBy(IRdmTableNaturalColumn column, boolean desc) {
        throw new UnsupportedOperationException("not available in the stand-in");
    }

    public IRdmMultiOperator createMultiOperator(String operator) {
        throw new UnsupportedOperationException("not available in the stand-in");
    }

    public void setRootExpression(IRdmExpression expression) {
        throw new UnsupportedOperationException("not available in the stand-in");
    }

    public IRdmExpression createBinaryOperator(String operator, IRdmExpression left, IRdmExpression right) {
        throw new UnsupportedOperationException("not available in the stand-in");
    }

    public IRdmExpression createColumnExpression(IRdmTableNaturalColumn column) {
        throw new UnsupportedOperationException("not available in the stand-in");
    }

    public IRdmExpression createLiteralExpression(Object value, RdmColumnType type) {
        throw new UnsupportedOperationException("not available in the stand-in");
    }

    public IRdmExpression createInOperator(IRdmExpression expression, Collection<?> values, RdmColumnType type) {
        throw new UnsupportedOperationException("not available in the stand-in");
    }

    /** Filter expression. */
    public interface IRdmExpression {
    }

    /** Expression joining several expressions with one operator. */
    public interface IRdmMultiOperator extends IRdmExpression {
        void addExpression(IRdmExpression expression);
    }
}
