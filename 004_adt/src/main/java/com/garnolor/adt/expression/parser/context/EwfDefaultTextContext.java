package com.garnolor.adt.expression.parser.context;

import com.garnolor.adt.expression.parser.EwfParserCharProvider;
import com.garnolor.adt.expression.parser.node.EWfStructuredExpressionNode;
import com.garnolor.adt.expression.parser.node.EwfExpressionParserNodeType;
import com.garnolor.adt.expression.parser.node.EwfTextNode;
import com.garnolor.adt.expression.parser.node.IEwfExpressionParserNode;

/**
 * Collects plain characters into a text run, one character or one escaped pair per accept call.
 * toExpressionNode turns the collected run into a TEXT node carrying its start position.
 */
public class EwfDefaultTextContext extends EwfBaseParsingContext {

    private StringBuilder sb = new StringBuilder();
    private int startIndex = -1;

    public EwfDefaultTextContext() {
        super(EwfExpressionParserNodeType.TEXT, new EwfBaseParsingContext[]{});
    }

    /**
     * Throws once input is exhausted. The shown loops call accept only while hasNext() is true and
     * after every failed match has been unread, so a character is available.
     */
    private int readNextChar(final EwfParserCharProvider cp) {
        int nextChar = cp.next();
        if (nextChar == -1) {
            throw new IllegalStateException("no next character");
        }
        return nextChar;
    }

    @Override
    public EWfStructuredExpressionNode accept(final EwfParserCharProvider cp) {
        // The first character of a run fixes the run's start position.
        if (!hasData()) {
            startIndex = cp.getIndex();
        }
        int nextChar = readNextChar(cp);
        // The escape itself is dropped and the following character is taken literally, so it
        // cannot start or end a context. For example, a backslash then $ at index 0 gives TEXT "$"
        // with start 1.
        if (cp.lastWasEscape()) {
            // go to the next -> jumping over
            if (!cp.hasNext()) {
                // last char is escape -> cannot be processed
                return null;
            }
            startIndex++;
            nextChar = readNextChar(cp);
        }
        sb.append((char) nextChar);
        // Always returns null; the collected text is reported through toExpressionNode, not
        // through accept.
        return null;
    }

    public void clear() {
        sb.setLength(0);
        startIndex = -1;
    }

    public boolean hasData() {
        return sb.length() > 0;
    }

    public IEwfExpressionParserNode toExpressionNode() {
        return new EwfTextNode(nodeType, startIndex, sb.toString());
    }
}
