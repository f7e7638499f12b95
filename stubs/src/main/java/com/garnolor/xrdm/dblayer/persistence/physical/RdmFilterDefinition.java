// Stand-in for the host platform's relational layer (a small working one over JDBC, for the workflow server's DB state storage): select filter.
package com.garnolor.xrdm.dblayer.persistence.physical;

import com.garnolor.xrdm.dblayer.persistence.IRdmSelect;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * WHERE, ORDER BY and paging appended to a select. Expressions render to SQL with {@code ?} for
 * every literal; an and-root with nothing added gives no WHERE.
 */
public class RdmFilterDefinition {

    private final String quote;
    private final long offset;
    private final long count;
    private final List<String> orderBy = new ArrayList<String>();
    private Expression root;

    /** @param count rows of the page, or a negative number for no paging */
    public RdmFilterDefinition(String quote, long offset, long count) {
        this.quote = quote;
        this.offset = offset;
        this.count = count;
    }

    public void addColumnOrderBy(IRdmTableNaturalColumn column, boolean desc) {
        orderBy.add(quote + column.getName() + quote + (desc ? " desc" : ""));
    }

    public IRdmMultiOperator createMultiOperator(String operator) {
        return new Expression(" " + operator + " ");
    }

    public void setRootExpression(IRdmExpression expression) {
        this.root = (Expression) expression;
    }

    public IRdmExpression createBinaryOperator(String operator, IRdmExpression left, IRdmExpression right) {
        if ("CONTAINS".equalsIgnoreCase(operator)) {
            return new Expression(null, left, " like ('%' || ", right, " || '%')");
        }
        return new Expression(null, left, " " + operator + " ", right);
    }

    public IRdmExpression createColumnExpression(IRdmTableNaturalColumn column) {
        return new Expression(null, quote + column.getName() + quote);
    }

    public IRdmExpression createLiteralExpression(Object value, RdmColumnType type) {
        return new Expression(null, new IRdmSelect.RdmSelectParameter(type, value));
    }

    public IRdmExpression createInOperator(IRdmExpression expression, Collection<?> values, RdmColumnType type) {
        if (values.isEmpty()) {
            return new Expression(null, "1 = 0");
        }
        Expression in = new Expression(null, expression, " in (");
        String separator = "";
        for (Object value : values) {
            in.parts.add(separator);
            in.parts.add(new IRdmSelect.RdmSelectParameter(type, value));
            separator = ", ";
        }
        in.parts.add(")");
        return in;
    }

    /** The text to append to the select (WHERE, ORDER BY, OFFSET/FETCH); its parameters are added to {@code params}. */
    public String render(List<IRdmSelect.RdmSelectParameter> params) {
        StringBuilder sql = new StringBuilder();
        if (root != null && !(root.joiner != null && root.parts.isEmpty())) {
            sql.append(" where ");
            root.render(sql, params);
        }
        if (!orderBy.isEmpty()) {
            sql.append(" order by ").append(String.join(", ", orderBy));
        }
        if (count >= 0) {
            sql.append(" offset ? rows fetch next ? rows only");
            params.add(new IRdmSelect.RdmSelectParameter(RdmColumnType.LONG_INTEGER, offset));
            params.add(new IRdmSelect.RdmSelectParameter(RdmColumnType.LONG_INTEGER, count));
        }
        return sql.toString();
    }

    /** Filter expression. */
    public interface IRdmExpression {
    }

    /** Expression joining several expressions with one operator. */
    public interface IRdmMultiOperator extends IRdmExpression {
        void addExpression(IRdmExpression expression);
    }

    /** SQL text, parameters and sub-expressions in order; with a joiner, the sub-expressions joined by it. */
    private static final class Expression implements IRdmMultiOperator {
        private final String joiner;
        private final List<Object> parts;

        private Expression(String joiner, Object... parts) {
            this.joiner = joiner;
            this.parts = new ArrayList<Object>(Arrays.asList(parts));
        }

        @Override
        public void addExpression(IRdmExpression expression) {
            parts.add(expression);
        }

        private void render(StringBuilder sql, List<IRdmSelect.RdmSelectParameter> params) {
            if (joiner != null) {
                sql.append("(");
            }
            for (int i = 0; i < parts.size(); i++) {
                Object part = parts.get(i);
                if (joiner != null && i > 0) {
                    sql.append(joiner);
                }
                if (part instanceof Expression) {
                    ((Expression) part).render(sql, params);
                } else if (part instanceof IRdmSelect.RdmSelectParameter) {
                    sql.append("?");
                    params.add((IRdmSelect.RdmSelectParameter) part);
                } else {
                    sql.append(part);
                }
            }
            if (joiner != null) {
                sql.append(parts.isEmpty() ? "1 = 1)" : ")");
            }
        }
    }
}
