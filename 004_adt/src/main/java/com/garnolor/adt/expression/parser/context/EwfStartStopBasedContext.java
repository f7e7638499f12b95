package com.garnolor.adt.expression.parser.context;

import com.garnolor.adt.expression.parser.EwfExpressionParserError;
import com.garnolor.adt.expression.parser.EwfParserCharProvider;
import com.garnolor.adt.expression.parser.node.EWfStructuredExpressionNode;
import com.garnolor.adt.expression.parser.node.EwfExpressionParserNodeType;
import com.garnolor.adt.expression.parser.node.IEwfExpressionParserNode;
import com.garnolor.dqc.commons.util.AssertUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a region delimited by an opening and a closing sequence into a structured node, whose
 * children are text runs and nodes from its inner contexts. accept either matches the opening
 * sequence at the current position and reads on to the closing sequence, or restores the position
 * and returns null so the caller can try other contexts. A missing closing sequence does not
 * throw: the rest of the input becomes the node's content and the node carries an error.
 */
public abstract class EwfStartStopBasedContext extends EwfBaseParsingContext {

    protected final String openSeq;
    protected final String closeSeq;
    private final int oSeqSize;
    private final int cSeqSize;

    protected EwfStartStopBasedContext(final String startSeq, final String closeSeq, final EwfExpressionParserNodeType nodeType, final EwfBaseParsingContext[] innerContexts) {
        super(nodeType, innerContexts);
        AssertUtil.assertNotNull(startSeq, "starting sequence is empty");
        openSeq = startSeq;
        oSeqSize = startSeq.length();
        AssertUtil.assertNotNull(closeSeq, "close sequence is empty");
        this.closeSeq = closeSeq;
        cSeqSize = closeSeq.length();
    }

    @Override
    public EWfStructuredExpressionNode accept(final EwfParserCharProvider cp) {
        // Null when fewer than oSeqSize characters remain, in which case nothing is consumed.
        final String next = cp.next(oSeqSize);
        // Position just after the opening sequence, used as the node's position; for "x${a}" it is
        // 3.
        final int startIndex = cp.getIndex();
        final EwfDefaultTextContext defContext= new EwfDefaultTextContext();
        final List<IEwfExpressionParserNode> nodes = new ArrayList<>();
        if (openSeq.equals(next) && !cp.lastWasEscape()) {
            // find close seq
            while (cp.hasNext()) {
                // Inner contexts are tried before the close check, so a closing sequence inside a
                // quoted string or nested block belongs to that sub-node.
                if (processInnerStrategies(cp, defContext, nodes)) {
                    // reading one level "up" was made
                    continue;
                }
                final String s = cp.next(cSeqSize);
                // An escaped closing character never reaches this check, because defContext below
                // consumes the escape and the following character together.
                if (closeSeq != null && closeSeq.equals(s) && !cp.lastWasEscape()) {
                    finalizeDefaultTextNode(defContext, nodes);
                    return new EWfStructuredExpressionNode(nodeType, startIndex, null, nodes, openSeq, closeSeq);
                }
                if (s != null) {
                    // Not the close sequence: put the characters back so defContext consumes only
                    // the first of them.
                    cp.unread(s.length());
                }
                defContext.accept(cp);
            }
            // if this block was reached ~ end sequence was not detected
            finalizeDefaultTextNode(defContext, nodes);
            // The error's position and parameter are the index after the opening sequence, and the
            // node records an empty close sequence.
            return new EWfStructuredExpressionNode(nodeType, startIndex, new EwfExpressionParserError(startIndex, "wf.validation.expression.parser.closeSeqMissing",
                    new Object[]{closeSeq, startIndex}), nodes, openSeq, "");
        } else {
            if (next != null) {
                // Unread only when something was read; a null result consumed nothing.
                cp.unread(oSeqSize);
            }
            return null;
        }
    }
}
