/*
 * Kinds of node that a parsed expression tree can contain.
 */
package com.garnolor.adt.expression.parser.node;

public enum EwfExpressionParserNodeType {

    ROOT,
    TEXT,
    Q_STRING,
    VALUE_EXPRESSION,
    VALUE_SETTER_EXPRESSION, STRING_EXPRESSION, INNER_EXPRESSION_BLOCK,
}
