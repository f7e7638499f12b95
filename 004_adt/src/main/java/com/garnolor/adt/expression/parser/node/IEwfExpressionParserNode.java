/*
 * Common contract for parse-tree nodes: error reporting, node kind, children, and text export with
 * or without the node's own delimiters.
 */
package com.garnolor.adt.expression.parser.node;

import com.garnolor.adt.expression.parser.EwfExpressionParserError;

public interface IEwfExpressionParserNode {

    boolean hasErrors();

    EwfExpressionParserError[] getErrors();

    EwfExpressionParserNodeType getType();

    IEwfExpressionParserNode[] getNodes();

    String exportToString();

    String exportInnerText();

}
