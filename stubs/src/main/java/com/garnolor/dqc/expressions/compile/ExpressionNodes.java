// Stand-in for the host platform's expression elements: the compiled nodes built by GeneralExpressionCompiler.
package com.garnolor.dqc.expressions.compile;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.access.IObjectAttributeAccessor;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.elements.AbstractExpressionInstance;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.util.IExpressionInstanceTreeVisitor;
import com.garnolor.dqc.expressions.model.util.IExpressionTreeVisitor;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression.IGeneralExpressionInstance;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Compiled expression nodes. Values: INTEGER Integer, LONG BigInteger, FLOAT BigDecimal, BOOLEAN
 * Boolean, STRING String, DATETIME/DAY Date; any operation on null gives null, except = and !=
 * (null equals null), and/or (three-valued) and string concatenation (null counts as '').
 */
final class ExpressionNodes {

    enum Op { CONCAT, ADD, SUB, MUL, DIV, NEG, NOT, AND, OR, EQ, NE, LT, LE, GT, GE }

    private ExpressionNodes() {
    }

    /** Base node: a type, child expressions, and evaluation over the children's instances. */
    abstract static class Node implements IGeneralExpression {
        final RuntimeDataType type;
        final IGeneralExpression[] args;

        Node(RuntimeDataType type, IGeneralExpression... args) {
            this.type = type;
            this.args = args;
        }

        abstract Object eval(IGeneralExpressionInstance[] in, IObject[] rec, IExpressionEvaluationContext ctx);

        @Override
        public RuntimeDataType getType() {
            return type;
        }

        @Override
        public IGeneralExpression optimize() {
            return this;
        }

        @Override
        public void acceptVisitor(IExpressionTreeVisitor visitor) {
            visitor.visitPreorder(this);
            for (IGeneralExpression a : args) {
                a.acceptVisitor(visitor);
            }
            visitor.visitPostorder(this);
        }

        @Override
        public IGeneralExpressionInstance createInstance(IExpressionExecutionContext ctx) {
            IGeneralExpressionInstance[] in = new IGeneralExpressionInstance[args.length];
            for (int i = 0; i < args.length; i++) {
                in[i] = args[i].createInstance(ctx);
            }
            return new Instance(this, in);
        }
    }

    static final class Instance extends AbstractExpressionInstance {
        private final Node node;
        private final IGeneralExpressionInstance[] in;

        Instance(Node node, IGeneralExpressionInstance[] in) {
            this.node = node;
            this.in = in;
        }

        @Override
        public Object evaluate(IObject[] rec, IExpressionEvaluationContext evalContext) {
            return node.eval(in, rec, evalContext);
        }

        @Override
        public void acceptVisitor(IExpressionInstanceTreeVisitor visitor) {
            visitor.visitPreorder(this);
            for (IGeneralExpressionInstance i : in) {
                i.acceptVisitor(visitor);
            }
            visitor.visitPostorder(this);
        }
    }

    /** A constant; its text is the source text. */
    static final class Literal extends Node {
        private final Object value;
        private final String text;

        Literal(RuntimeDataType type, Object value, String text) {
            super(type);
            this.value = value;
            this.text = text;
        }

        @Override
        Object eval(IGeneralExpressionInstance[] in, IObject[] rec, IExpressionEvaluationContext ctx) {
            return value;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** A variable: read through the accessor from the record at the source's index. */
    static final class Variable extends Node {
        private final String name;
        private final IObjectAttributeAccessor accessor;
        private final int index;

        Variable(String name, RuntimeDataType type, IObjectAttributeAccessor accessor, int index) {
            super(type);
            this.name = name;
            this.accessor = accessor;
            this.index = index;
        }

        @Override
        Object eval(IGeneralExpressionInstance[] in, IObject[] rec, IExpressionEvaluationContext ctx) {
            if (rec == null || index >= rec.length || rec[index] == null) {
                throw new IllegalStateException("no record to read variable '" + name + "' from");
            }
            return accessor.get(rec[index]);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Operators; the compiler has checked the operand types and fixed the result type. */
    static final class Operation extends Node {
        private final Op op;
        private final String symbol;

        Operation(Op op, String symbol, RuntimeDataType type, IGeneralExpression... args) {
            super(type, args);
            this.op = op;
            this.symbol = symbol;
        }

        @Override
        Object eval(IGeneralExpressionInstance[] in, IObject[] rec, IExpressionEvaluationContext ctx) {
            Object a = in[0].evaluate(rec, ctx);
            switch (op) {
                case NOT: {
                    Boolean v = bool(a);
                    return v == null ? null : Boolean.valueOf(!v.booleanValue());
                }
                case NEG:
                    return a == null ? null : arith(Op.SUB, Integer.valueOf(0), a, type.toEnum());
                case AND:
                case OR: {
                    // three-valued: a decisive left operand skips the right one
                    Boolean decisive = Boolean.valueOf(op == Op.OR);
                    Boolean l = bool(a);
                    if (decisive.equals(l)) {
                        return decisive;
                    }
                    Boolean r = bool(in[1].evaluate(rec, ctx));
                    if (decisive.equals(r)) {
                        return decisive;
                    }
                    return l == null || r == null ? null : Boolean.valueOf(!decisive.booleanValue());
                }
                default:
                    break;
            }
            Object b = in[1].evaluate(rec, ctx);
            RuntimeDataType ta = args[0].getType();
            RuntimeDataType tb = args[1].getType();
            switch (op) {
                case CONCAT: {
                    String sa = asString(a, ta);
                    String sb = asString(b, tb);
                    return (sa == null ? "" : sa) + (sb == null ? "" : sb);
                }
                case EQ:
                case NE: {
                    a = blankToNull(a);
                    b = blankToNull(b);
                    boolean eq = (a == null || b == null) ? a == b : compare(a, ta, b, tb) == 0;
                    return Boolean.valueOf(op == Op.EQ ? eq : !eq);
                }
                case LT:
                case LE:
                case GT:
                case GE: {
                    a = blankToNull(a);
                    b = blankToNull(b);
                    if (a == null || b == null) {
                        return null;
                    }
                    int c = compare(a, ta, b, tb);
                    return Boolean.valueOf(op == Op.LT ? c < 0 : op == Op.LE ? c <= 0 : op == Op.GT ? c > 0 : c >= 0);
                }
                default:
                    return a == null || b == null ? null : arith(op, a, b, type.toEnum());
            }
        }

        @Override
        public String toString() {
            if (args.length == 1) {
                return symbol + "(" + args[0] + ")";
            }
            return "(" + args[0] + " " + symbol + " " + args[1] + ")";
        }
    }

    /** Converts the value of its argument to the requested result type. */
    static final class Convert extends Node {
        Convert(DataTypeEnum target, IGeneralExpression arg) {
            super(RuntimeDataType.valueOf(target), arg);
        }

        @Override
        Object eval(IGeneralExpressionInstance[] in, IObject[] rec, IExpressionEvaluationContext ctx) {
            Object v = in[0].evaluate(rec, ctx);
            if (v == null) {
                return null;
            }
            switch (type.toEnum()) {
                case STRING:
                    return asString(v, args[0].getType());
                case INTEGER:
                    return Integer.valueOf(dec(v).setScale(0, RoundingMode.DOWN).intValueExact());
                case LONG:
                    return dec(v).toBigInteger();
                case FLOAT:
                    return dec(v);
                case BOOLEAN:
                    return bool(v instanceof String ? ((String) v).trim() : v);
                default:
                    return v;
            }
        }

        @Override
        public String toString() {
            return args[0].toString();
        }
    }

    // value helpers

    static Object blankToNull(Object v) {
        return v instanceof String && ((String) v).isEmpty() ? null : v;
    }

    static Boolean bool(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if ("true".equalsIgnoreCase(v.toString())) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(v.toString())) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("not a boolean value: '" + v + "'");
    }

    static BigDecimal dec(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number || v instanceof String) {
            try {
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("not a number: '" + v + "'");
            }
        }
        throw new IllegalArgumentException("not a number: '" + v + "'");
    }

    static Object arith(Op op, Object a, Object b, DataTypeEnum t) {
        BigDecimal x = dec(a);
        BigDecimal y = dec(b);
        if (t == DataTypeEnum.INTEGER || t == DataTypeEnum.LONG) {
            BigInteger i = x.toBigInteger();
            BigInteger j = y.toBigInteger();
            BigInteger r = op == Op.ADD ? i.add(j) : op == Op.SUB ? i.subtract(j) : op == Op.MUL ? i.multiply(j) : i.divide(j);
            return t == DataTypeEnum.LONG ? (Object) r : (Object) Integer.valueOf(r.intValueExact());
        }
        return op == Op.ADD ? x.add(y) : op == Op.SUB ? x.subtract(y) : op == Op.MUL ? x.multiply(y) : x.divide(y, MathContext.DECIMAL128);
    }

    /** Numbers compare by value (a string against a number is read as a number if it is one); other mixes compare as text. */
    static int compare(Object a, RuntimeDataType ta, Object b, RuntimeDataType tb) {
        if ((a instanceof Number || a instanceof String) && (b instanceof Number || b instanceof String)
                && (a instanceof Number || b instanceof Number)) {
            try {
                return dec(a).compareTo(dec(b));
            } catch (IllegalArgumentException e) {
                // not a number: compare as text below
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return asString(a, ta).compareTo(asString(b, tb));
    }

    /** Text form: numbers plainly, DAY as yyyy-MM-dd, other dates as yyyy-MM-dd HH:mm:ss. */
    static String asString(Object v, RuntimeDataType t) {
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            String pattern = t.toEnum() == DataTypeEnum.DAY ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
            return new SimpleDateFormat(pattern).format((Date) v);
        }
        return v.toString();
    }
}
