package com.garnolor.adt.expression.parser.context;

import com.garnolor.adt.expression.parser.EwfParserCharProvider;
import com.garnolor.adt.expression.parser.node.EwfExpressionParserNodeType;
import com.garnolor.adt.expression.parser.node.IEwfExpressionParserNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base for parsing contexts. It holds the node type a context produces and the ordered
 * sub-contexts allowed inside it. Subclasses' accept loops use its helpers to try those
 * sub-contexts and to flush pending text as a TEXT node before each structured node, so child
 * order matches input order.
 */
public abstract class EwfBaseParsingContext {

    protected EwfExpressionParserNodeType nodeType;
    private EwfBaseParsingContext[] contexts = new EwfBaseParsingContext[]{};

    protected EwfBaseParsingContext(final EwfExpressionParserNodeType type, final EwfBaseParsingContext[] innerContexts) {
        this.nodeType = type;
        this.contexts = innerContexts;
    }

    protected void finalizeDefaultTextNode(final EwfDefaultTextContext defaultContext, final List<IEwfExpressionParserNode> nodes) {
        // Only non-empty runs become nodes. Clearing also resets the start index so the next run
        // records its own start.
        if (defaultContext.hasData()) {
            final IEwfExpressionParserNode node = defaultContext.toExpressionNode();
            nodes.add(node);
            defaultContext.clear();
        }
    }

    /**
     * Tries contexts in array order and stops at the first non-null result. This relies on each
     * accept returning null with the read position unchanged when it does not match; otherwise a
     * failed attempt would swallow input.
     */
    protected boolean processInnerStrategies(final EwfParserCharProvider cp, final EwfDefaultTextContext defaultContext, final List<IEwfExpressionParserNode> nodes) {
        for (int i = 0; i < contexts.length; i++) {
            final IEwfExpressionParserNode eNode = contexts[i].accept(cp);
            if (eNode != null) {
                finalizeDefaultTextNode(defaultContext, nodes);
                nodes.add(eNode);
                return true;
            }
        }
        return false;
    }

    /**
     * Copies into a new array one element longer, letting a context register itself after its
     * constructor has run.
     */
    public void addContext(final EwfBaseParsingContext context) {
        final List<EwfBaseParsingContext> newOnes = new ArrayList<>();
        newOnes.addAll(Arrays.asList(contexts));
        newOnes.add(context);
        contexts = newOnes.toArray(new EwfBaseParsingContext[newOnes.size()]);
    }

    public abstract IEwfExpressionParserNode accept(EwfParserCharProvider cp);
}
