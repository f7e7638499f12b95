/*
 * A leaf node holding a run of literal text. It has no children and never reports errors. Both
 * export methods return the stored value unchanged, so a structured parent that exports it
 * reproduces the text exactly.
 */
package com.garnolor.adt.expression.parser.node;

import com.garnolor.adt.expression.parser.EwfExpressionParserError;

public class EwfTextNode implements IEwfExpressionParserNode {

    private String value;
    private EwfExpressionParserNodeType nodeType;

    public EwfTextNode(EwfExpressionParserNodeType type, int startIndex, String value) {
        this.nodeType = type;
        this.value = value;
    }

    @Override
    public String exportToString() {
        return value;
    }

    @Override
    public String exportInnerText() {
        return value;
    }

    @Override
    public EwfExpressionParserError[] getErrors() {
        // A new empty array is returned on each call, so callers never share an array through this
        // method.
        return new EwfExpressionParserError[0];
    }

    @Override
    public IEwfExpressionParserNode[] getNodes() {
        return new IEwfExpressionParserNode[0];
    }

    @Override
    public EwfExpressionParserNodeType getType() {
        return nodeType;
    }

    @Override
    public boolean hasErrors() {
        return false;
    }
}
