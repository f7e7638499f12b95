/*
 * Turns a string into a tree of nodes. The result is a ROOT node whose children are plain TEXT
 * runs and the expression or quoted-string nodes found between them. parse gives TopContext a
 * character provider that uses backslash as its escape. At each position, a context either matches
 * its opening sequence and reads up to its closing one, or hands the position back unchanged so
 * the next context can try. Characters that no context claims collect in a text buffer, which is
 * flushed as a TEXT node whenever a structured node is found and again at the end. The contexts
 * are shared singletons: all state for one parse lives in local variables of accept, and the
 * inner-context arrays define what may nest inside what.
 */
package com.garnolor.adt.expression.parser;

import com.garnolor.adt.expression.parser.context.EwfBaseParsingContext;
import com.garnolor.adt.expression.parser.context.EwfDefaultTextContext;
import com.garnolor.adt.expression.parser.context.EwfStartStopBasedContext;
import com.garnolor.adt.expression.parser.node.EWfStructuredExpressionNode;
import com.garnolor.adt.expression.parser.node.EwfExpressionParserNodeType;
import com.garnolor.adt.expression.parser.node.IEwfExpressionParserNode;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Expression parser is used for parsing expression in form of strings.<br/>
 * It spots three types of expressions:
 * <ul>
 * <li>Value expression - <b>${...}</b> or <b>$%...%</b> (based on the parser settings)</li>
 * <li>Value setter expression - <b>$+{...}</b></li>
 * <li>Text value expression - <b>$#{...}</b></li>
 * </ul>
 * </p>
 * It is able to handle quoted strings inside.<br/>
 * Escape character is <b>\</b>.
 *
 */
public class EwfExpressionParser {

    /**
     * Same as calling the two-argument form with unixStyle false, so value expressions are written
     * ${...}.
     */
    public IEwfExpressionParserNode parseExpression(final String input) {
        return parse(input, false);
    }

    public IEwfExpressionParserNode parseExpression(final String input, final boolean unixStyle) {
        return parse(input, unixStyle);
    }

    private IEwfExpressionParserNode parse(final String input, final boolean unixStyle) {
        final EwfParserCharProvider ch = new EwfParserCharProvider(input, '\\');
        final List<EwfBaseParsingContext> lContexts = new ArrayList<>();
        // Only one value-expression form is active per parse: unix style recognises $%...% and
        // then treats ${ as plain text.
        if (unixStyle) {
            lContexts.add(UnixValueExpressionContext.INSTANCE);
        } else {
            lContexts.add(ValueExpressionContext.INSTANCE);
        }
        // List order is the order in which processInnerStrategies tries the contexts, and the
        // first match wins. The quote contexts are included at top level, so an unescaped quote in
        // plain text opens a Q_STRING node.
        lContexts.add(ValueSetterExpressionContext.INSTANCE);
        lContexts.add(TextValueExpressionContext.INSTANCE);
        lContexts.add(SingleQuotedStringContext.INSTANCE);
        lContexts.add(DoubleQuotedStringContext.INSTANCE);
        final TopContext topNode = new TopContext(lContexts.toArray(new EwfBaseParsingContext[lContexts.size()]));
        // Example: "x${a}y" yields ROOT with TEXT "x" at 0, VALUE_EXPRESSION at 3 holding TEXT "a"
        // at 3, and TEXT "y" at 5.
        return topNode.accept(ch);
    }

    /* PRIVATE INNER CONTEXTS */

    private static class TopContext extends EwfBaseParsingContext {

        private TopContext(final EwfBaseParsingContext[] contexts) {
            super(EwfExpressionParserNodeType.ROOT, contexts);
        }

        /**
         * At each position every top-level context is tried. If none matches, defContext consumes
         * one character, or an escape plus the character after it, into the current text run.
         */
        @Override
        public EWfStructuredExpressionNode accept(final EwfParserCharProvider cp) {
            final EwfDefaultTextContext defContext = new EwfDefaultTextContext();
            final List<IEwfExpressionParserNode> nodes = new ArrayList<>();
            while (cp.hasNext()) {
                if (processInnerStrategies(cp, defContext, nodes)) {
                    // reading one level "up" was made
                    continue;
                }
                defContext.accept(cp);
            }
            // Flushes trailing text that no structured node followed.
            finalizeDefaultTextNode(defContext, nodes);
            // The root always has position 0, no error, and no open or close sequence.
            return new EWfStructuredExpressionNode(EwfExpressionParserNodeType.ROOT, 0, null, nodes, null, null);
        }
    }

    private static class ValueExpressionContext extends EwfStartStopBasedContext {

        public static final ValueExpressionContext INSTANCE = new ValueExpressionContext();

        private ValueExpressionContext() {
            // Quotes and braces inside ${...} become sub-nodes, so a } inside a quoted string or
            // an inner {...} block does not close the expression.
            super("${", "}", EwfExpressionParserNodeType.VALUE_EXPRESSION, new EwfBaseParsingContext[]{
                DoubleQuotedStringContext.INSTANCE,
                SingleQuotedStringContext.INSTANCE,
                InnerExpressionBlockContext.INSTANCE});
        }
    }

    private static class ValueSetterExpressionContext extends EwfStartStopBasedContext {

        public static final ValueSetterExpressionContext INSTANCE = new ValueSetterExpressionContext();

        private ValueSetterExpressionContext() {
            super("$+{", "}", EwfExpressionParserNodeType.VALUE_SETTER_EXPRESSION, new EwfBaseParsingContext[]{
                DoubleQuotedStringContext.INSTANCE,
                SingleQuotedStringContext.INSTANCE,
                InnerExpressionBlockContext.INSTANCE});
        }
    }

    private static class UnixValueExpressionContext extends EwfStartStopBasedContext {

        public static final UnixValueExpressionContext INSTANCE = new UnixValueExpressionContext();

        private UnixValueExpressionContext() {
            // The close sequence is %, so a % inside the expression ends it unless it is escaped
            // or inside quotes.
            super("$%", "%", EwfExpressionParserNodeType.VALUE_EXPRESSION, new EwfBaseParsingContext[]{
                DoubleQuotedStringContext.INSTANCE,
                SingleQuotedStringContext.INSTANCE,
                InnerExpressionBlockContext.INSTANCE});
        }
    }

    private static class TextValueExpressionContext extends EwfStartStopBasedContext {

        public static final TextValueExpressionContext INSTANCE = new TextValueExpressionContext();

        private TextValueExpressionContext() {
            // Produces STRING_EXPRESSION nodes; the delimiters and inner contexts otherwise follow
            // the value-expression pattern.
            super("$#{", "}", EwfExpressionParserNodeType.STRING_EXPRESSION, new EwfBaseParsingContext[]{
                DoubleQuotedStringContext.INSTANCE,
                SingleQuotedStringContext.INSTANCE,
                InnerExpressionBlockContext.INSTANCE});
        }
    }

    private static class DoubleQuotedStringContext extends EwfStartStopBasedContext {

        public static final DoubleQuotedStringContext INSTANCE = new DoubleQuotedStringContext();

        private DoubleQuotedStringContext() {
            // Has no inner contexts. Between the quotes, braces and dollar signs are plain text,
            // and only an unescaped matching quote ends the string.
            super("\"", "\"", EwfExpressionParserNodeType.Q_STRING, new EwfBaseParsingContext[]{});
        }
    }

    private static class SingleQuotedStringContext extends EwfStartStopBasedContext {

        public static final SingleQuotedStringContext INSTANCE = new SingleQuotedStringContext();

        private SingleQuotedStringContext() {
            super("\'", "\'", EwfExpressionParserNodeType.Q_STRING, new EwfBaseParsingContext[]{});
        }
    }

    private static class InnerExpressionBlockContext extends EwfStartStopBasedContext {

        public static final InnerExpressionBlockContext INSTANCE = new InnerExpressionBlockContext();

        private InnerExpressionBlockContext() {
            super("{", "}", EwfExpressionParserNodeType.INNER_EXPRESSION_BLOCK, new EwfBaseParsingContext[]{
                DoubleQuotedStringContext.INSTANCE,
                SingleQuotedStringContext.INSTANCE
            });
            // INSTANCE is still null while this constructor runs, so the block cannot list itself
            // in the array. Appending this afterwards lets blocks nest to any depth: {a{b}c} gives
            // a block holding TEXT a, a block with TEXT b, and TEXT c.
            addContext(this);
        }
    }
}
