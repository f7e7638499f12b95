// Stand-in for the host platform's expression compiler: a recursive-descent parser that builds typed expression trees.
package com.garnolor.dqc.expressions.compile;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.compile.ExpressionNodes.Op;
import com.garnolor.dqc.expressions.internal.elements.functions.FunctorFactoryBase;
import com.garnolor.dqc.expressions.model.data.IObjectFormat;
import com.garnolor.dqc.expressions.model.data.IObjectSource;
import com.garnolor.dqc.expressions.model.data.IObjectSourceProvider;
import com.garnolor.dqc.expressions.model.data.ObjectAttributeInfo;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Grammar (keywords and names ignore case):
 * <pre>
 * expr    := and (('or' | '||') and)*
 * and     := not (('and' | '&&') not)*
 * not     := ('not' | '!') not | compare
 * compare := sum (('=' | '==' | '!=' | '&lt;&gt;' | '&lt;' | '&lt;=' | '&gt;' | '&gt;=') sum)?
 * sum     := product (('+' | '-') product)*        '+' joins text when either side is a string
 * product := unary (('*' | '/') unary)*
 * unary   := '-' unary | primary
 * primary := number | 'text' ('' is a quote) | true | false | null
 *          | name '(' [expr (',' expr)*] ')'       a registered function
 *          | name                                  a variable of the default object source
 *          | '(' expr ')'
 * </pre>
 * Integer literals are INTEGER (LONG when out of int range), decimals FLOAT. Variables take the type
 * the object source reports at compile time. Errors are ExpressionConfigException with key
 * {@value #ERROR_KEY} and arguments {expression, detail}.
 */
public class GeneralExpressionCompiler implements IGeneralExpressionCompiler {

    /** Message key of compile errors; arguments: the expression text and the detail. */
    public static final String ERROR_KEY = "expressions.compileError";

    private final IObjectSourceProvider sourceProvider;
    private final Map<String, FunctorFactoryBase> functions = new ConcurrentHashMap<String, FunctorFactoryBase>();

    private GeneralExpressionCompiler(IObjectSourceProvider sourceProvider) {
        this.sourceProvider = sourceProvider;
    }

    /** Creates a compiler whose variables are the attributes of the provider's default source. */
    public static IGeneralExpressionCompiler createCompiler(IObjectSourceProvider sourceProvider) {
        return new GeneralExpressionCompiler(sourceProvider);
    }

    @Override
    public void registerFunctorFactory(FunctorFactoryBase factory) {
        functions.put(factory.getName().toLowerCase(Locale.ROOT), factory);
    }

    @Override
    public IGeneralExpression compileWithException(String expression, DataTypeEnum resultType) throws ExpressionConfigException {
        Parser p = new Parser(expression == null ? "" : expression);
        IGeneralExpression e = p.parse();
        if (resultType == null || resultType == DataTypeEnum.ANY || e.getType().toEnum() == resultType) {
            return e;
        }
        char from = category(e.getType());
        boolean ok = from == '0' || resultType == DataTypeEnum.STRING
                || (category(RuntimeDataType.valueOf(resultType)) == 'N' && (from == 'N' || from == 'S'))
                || (resultType == DataTypeEnum.BOOLEAN && from == 'S')
                || ((resultType == DataTypeEnum.DATETIME || resultType == DataTypeEnum.DAY) && from == 'D');
        if (!ok) {
            throw p.error("the result of type " + e.getType() + " cannot be converted to " + RuntimeDataType.valueOf(resultType));
        }
        return new ExpressionNodes.Convert(resultType, e);
    }

    /** N number, S string, B boolean, D date, 0 null or any type. */
    static char category(RuntimeDataType t) {
        if (t.isNull() || t.isAny()) {
            return '0';
        }
        switch (t.toEnum()) {
            case INTEGER:
            case LONG:
            case FLOAT:
                return 'N';
            case BOOLEAN:
                return 'B';
            case DATETIME:
            case DAY:
                return 'D';
            default:
                return 'S';
        }
    }

    private static final int NUM = 0;
    private static final int STR = 1;
    private static final int ID = 2;
    private static final int OP = 3;
    private static final int END = 4;

    private static final class Token {
        final int kind;
        final String text;
        final int pos;

        Token(int kind, String text, int pos) {
            this.kind = kind;
            this.text = text;
            this.pos = pos;
        }

        boolean is(String s) {
            return (kind == OP && text.equals(s)) || (kind == ID && text.equalsIgnoreCase(s));
        }
    }

    /** One parse of one expression text. */
    private final class Parser {
        private final String src;
        private final List<Token> tokens = new ArrayList<Token>();
        private int cur;

        Parser(String src) {
            this.src = src;
        }

        ExpressionConfigException error(String detail) {
            return new ExpressionConfigException(ERROR_KEY, new Object[]{src, detail},
                    "Cannot compile expression '" + src + "': " + detail);
        }

        IGeneralExpression parse() throws ExpressionConfigException {
            tokenize();
            if (peek().kind == END) {
                throw error("the expression is empty");
            }
            IGeneralExpression e = or();
            if (peek().kind != END) {
                throw unexpected();
            }
            return e;
        }

        private void tokenize() throws ExpressionConfigException {
            int i = 0;
            int n = src.length();
            while (i < n) {
                char c = src.charAt(i);
                int start = i;
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (Character.isDigit(c)) {
                    while (i < n && Character.isDigit(src.charAt(i))) {
                        i++;
                    }
                    if (i + 1 < n && src.charAt(i) == '.' && Character.isDigit(src.charAt(i + 1))) {
                        i++;
                        while (i < n && Character.isDigit(src.charAt(i))) {
                            i++;
                        }
                    }
                    tokens.add(new Token(NUM, src.substring(start, i), start));
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    while (true) {
                        if (i >= n) {
                            throw error("the text starting at position " + (start + 1) + " has no closing quote");
                        }
                        char d = src.charAt(i++);
                        if (d == '\'') {
                            if (i < n && src.charAt(i) == '\'') {
                                i++;
                            } else {
                                break;
                            }
                        }
                        sb.append(d);
                    }
                    tokens.add(new Token(STR, sb.toString(), start));
                } else if (Character.isLetter(c) || c == '_') {
                    while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || src.charAt(i) == '_')) {
                        i++;
                    }
                    tokens.add(new Token(ID, src.substring(start, i), start));
                } else {
                    String two = i + 1 < n ? src.substring(i, i + 2) : "";
                    if (two.equals("==") || two.equals("!=") || two.equals("<>") || two.equals("<=")
                            || two.equals(">=") || two.equals("&&") || two.equals("||")) {
                        tokens.add(new Token(OP, two, start));
                        i += 2;
                    } else if ("=<>+-*/(),!".indexOf(c) >= 0) {
                        tokens.add(new Token(OP, String.valueOf(c), start));
                        i++;
                    } else {
                        throw error("unexpected character '" + c + "' at position " + (start + 1));
                    }
                }
            }
            tokens.add(new Token(END, "", n));
        }

        private Token peek() {
            return tokens.get(cur);
        }

        private Token next() {
            return tokens.get(cur++);
        }

        private ExpressionConfigException unexpected() {
            Token t = peek();
            if (t.kind == END) {
                return error("the expression ends unexpectedly");
            }
            return error("unexpected '" + (t.kind == STR ? "'" + t.text + "'" : t.text) + "' at position " + (t.pos + 1));
        }

        private void expect(String s) throws ExpressionConfigException {
            if (!peek().is(s)) {
                if (peek().kind == END) {
                    throw error("'" + s + "' expected at the end");
                }
                throw error("'" + s + "' expected at position " + (peek().pos + 1));
            }
            next();
        }

        private IGeneralExpression or() throws ExpressionConfigException {
            IGeneralExpression e = and();
            while (peek().is("or") || peek().is("||")) {
                String sym = next().text;
                e = logic(Op.OR, sym, e, and());
            }
            return e;
        }

        private IGeneralExpression and() throws ExpressionConfigException {
            IGeneralExpression e = not();
            while (peek().is("and") || peek().is("&&")) {
                String sym = next().text;
                e = logic(Op.AND, sym, e, not());
            }
            return e;
        }

        private IGeneralExpression not() throws ExpressionConfigException {
            if (peek().is("not") || peek().is("!")) {
                String sym = next().text;
                IGeneralExpression e = not();
                checkBoolean(sym, e);
                return new ExpressionNodes.Operation(Op.NOT, sym, RuntimeDataType.valueOf(DataTypeEnum.BOOLEAN), e);
            }
            return compare();
        }

        private IGeneralExpression compare() throws ExpressionConfigException {
            IGeneralExpression l = sum();
            Token t = peek();
            Op op = t.is("=") || t.is("==") ? Op.EQ : t.is("!=") || t.is("<>") ? Op.NE : t.is("<") ? Op.LT
                    : t.is("<=") ? Op.LE : t.is(">") ? Op.GT : t.is(">=") ? Op.GE : null;
            if (op == null) {
                return l;
            }
            next();
            IGeneralExpression r = sum();
            char cl = category(l.getType());
            char cr = category(r.getType());
            if (cl != '0' && cr != '0' && cl != cr && cl != 'S' && cr != 'S') {
                throw error("cannot compare " + l.getType() + " with " + r.getType() + " by '" + t.text + "'");
            }
            return new ExpressionNodes.Operation(op, t.text, RuntimeDataType.valueOf(DataTypeEnum.BOOLEAN), l, r);
        }

        private IGeneralExpression sum() throws ExpressionConfigException {
            IGeneralExpression e = product();
            while (peek().is("+") || peek().is("-")) {
                String sym = next().text;
                IGeneralExpression r = product();
                if (sym.equals("+") && (category(e.getType()) == 'S' || category(r.getType()) == 'S')) {
                    e = new ExpressionNodes.Operation(Op.CONCAT, sym, RuntimeDataType.valueOf(DataTypeEnum.STRING), e, r);
                } else {
                    e = arith(sym.equals("+") ? Op.ADD : Op.SUB, sym, e, r);
                }
            }
            return e;
        }

        private IGeneralExpression product() throws ExpressionConfigException {
            IGeneralExpression e = unary();
            while (peek().is("*") || peek().is("/")) {
                String sym = next().text;
                e = arith(sym.equals("*") ? Op.MUL : Op.DIV, sym, e, unary());
            }
            return e;
        }

        private IGeneralExpression unary() throws ExpressionConfigException {
            if (peek().is("-")) {
                next();
                IGeneralExpression e = unary();
                if (category(e.getType()) != 'N' && category(e.getType()) != '0') {
                    throw error("'-' needs a number, not " + e.getType());
                }
                return new ExpressionNodes.Operation(Op.NEG, "-", e.getType(), e);
            }
            return primary();
        }

        private IGeneralExpression primary() throws ExpressionConfigException {
            Token t = peek();
            if (t.kind == NUM) {
                next();
                if (t.text.indexOf('.') >= 0) {
                    return new ExpressionNodes.Literal(RuntimeDataType.valueOf(DataTypeEnum.FLOAT), new BigDecimal(t.text), t.text);
                }
                BigInteger v = new BigInteger(t.text);
                if (v.bitLength() < 32) {
                    return new ExpressionNodes.Literal(RuntimeDataType.valueOf(DataTypeEnum.INTEGER), Integer.valueOf(v.intValue()), t.text);
                }
                return new ExpressionNodes.Literal(RuntimeDataType.valueOf(DataTypeEnum.LONG), v, t.text);
            }
            if (t.kind == STR) {
                next();
                return new ExpressionNodes.Literal(RuntimeDataType.valueOf(DataTypeEnum.STRING), t.text, t.text);
            }
            if (t.is("(")) {
                next();
                IGeneralExpression e = or();
                expect(")");
                return e;
            }
            if (t.kind != ID || isKeyword(t)) {
                throw unexpected();
            }
            next();
            if (t.is("true") || t.is("false")) {
                return new ExpressionNodes.Literal(RuntimeDataType.valueOf(DataTypeEnum.BOOLEAN), Boolean.valueOf(t.text.equalsIgnoreCase("true")), t.text);
            }
            if (t.is("null")) {
                return new ExpressionNodes.Literal(RuntimeDataType.NULL, null, t.text);
            }
            if (peek().is("(")) {
                return call(t);
            }
            return variable(t);
        }

        private boolean isKeyword(Token t) {
            return t.is("and") || t.is("or") || t.is("not");
        }

        private IGeneralExpression call(Token name) throws ExpressionConfigException {
            FunctorFactoryBase f = functions.get(name.text.toLowerCase(Locale.ROOT));
            if (f == null) {
                throw error("unknown function '" + name.text + "'");
            }
            expect("(");
            List<IGeneralExpression> args = new ArrayList<IGeneralExpression>();
            if (!peek().is(")")) {
                args.add(or());
                while (peek().is(",")) {
                    next();
                    args.add(or());
                }
            }
            expect(")");
            return f.createFunctor(args.toArray(new IGeneralExpression[args.size()]));
        }

        private IGeneralExpression variable(Token name) throws ExpressionConfigException {
            IObjectSource source = sourceProvider == null ? null : sourceProvider.getDefaultSource();
            IObjectFormat format = source == null ? null : source.getRecordFormat();
            ObjectAttributeInfo info = format == null ? null : format.getColumnByName(name.text);
            if (info == null && format != null && format.getColumns() != null) {
                for (ObjectAttributeInfo c : format.getColumns()) {
                    if (c.getName().equalsIgnoreCase(name.text)) {
                        info = c;
                        break;
                    }
                }
            }
            if (info == null) {
                throw error("unknown variable '" + name.text + "'");
            }
            int index = sourceProvider.getSourceOrder(source.getSourceIdentificationName());
            return new ExpressionNodes.Variable(name.text, info.getType(), format.createBinding(info.getName()), index);
        }

        private IGeneralExpression logic(Op op, String sym, IGeneralExpression l, IGeneralExpression r) throws ExpressionConfigException {
            checkBoolean(sym, l);
            checkBoolean(sym, r);
            return new ExpressionNodes.Operation(op, sym, RuntimeDataType.valueOf(DataTypeEnum.BOOLEAN), l, r);
        }

        private void checkBoolean(String sym, IGeneralExpression e) throws ExpressionConfigException {
            char c = category(e.getType());
            if (c != 'B' && c != '0') {
                throw error("'" + sym + "' needs a boolean, not " + e.getType() + " (" + e + ")");
            }
        }

        private IGeneralExpression arith(Op op, String sym, IGeneralExpression l, IGeneralExpression r) throws ExpressionConfigException {
            char cl = category(l.getType());
            char cr = category(r.getType());
            if ((cl != 'N' && cl != '0') || (cr != 'N' && cr != '0')) {
                throw error("'" + sym + "' needs numbers, not " + l.getType() + " and " + r.getType());
            }
            RuntimeDataType t = cl == '0' ? r.getType() : cr == '0' ? l.getType()
                    : rank(l.getType()) >= rank(r.getType()) ? l.getType() : r.getType();
            return new ExpressionNodes.Operation(op, sym, t, l, r);
        }

        private int rank(RuntimeDataType t) {
            return t.toEnum() == DataTypeEnum.FLOAT ? 2 : t.toEnum() == DataTypeEnum.LONG ? 1 : 0;
        }
    }
}
