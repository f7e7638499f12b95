/*
 * A parse-tree node that groups child nodes under one node type and may also carry an error of its
 * own. Errors are gathered bottom-up: getErrors collects each child's errors through the child's
 * own getErrors and then appends this node's problem, and hasErrors is derived from that list.
 * Export rebuilds text by joining the children's exportToString results and wrapping them in the
 * optional opening and closing sequences.
 */
package com.garnolor.adt.expression.parser.node;

import com.garnolor.adt.expression.parser.EwfExpressionParserError;

import java.util.ArrayList;
import java.util.List;

public class EWfStructuredExpressionNode implements IEwfExpressionParserNode {

    private EwfExpressionParserNodeType type;
    private IEwfExpressionParserNode[] nodes;
    /**
     * Error found while parsing this node itself, or null when there is none; it is listed after
     * all child errors.
     */
    private EwfExpressionParserError problem;
    /**
     * Text written before and after the children by exportToString; either may be null, and then
     * nothing is written for it.
     */
    private String openSeq;
    private String closeSeq;

    public EWfStructuredExpressionNode(EwfExpressionParserNodeType type, int startIndex, EwfExpressionParserError problem, List<IEwfExpressionParserNode> nodes, String openSeq, String closeSeq) {

        this.openSeq = openSeq;
        this.closeSeq = closeSeq;

        this.type = type;
        this.problem = problem;
        // A null list becomes an empty array, so the loops in getErrors and exportInnerText need
        // no null checks.
        if (nodes == null) {
            this.nodes = new EWfStructuredExpressionNode[0];
        } else {
            this.nodes = nodes.toArray(new IEwfExpressionParserNode[nodes.size()]);
        }
    }

    @Override
    public boolean hasErrors() {
        // Builds the whole error list only to test its size, so the cost grows with the size of
        // the subtree.
        return getErrors().length > 0;
    }


    @Override
    public EwfExpressionParserError[] getErrors() {
        List<EwfExpressionParserError> errors = new ArrayList<EwfExpressionParserError>();

        // Children are visited in order and each child's errors, nested ones included, come before
        // the next child's.
        for (IEwfExpressionParserNode node : nodes) {
            if (node.hasErrors()) {
                for (EwfExpressionParserError error : node.getErrors()) {
                    errors.add(error);
                }
            }
        }

        if (problem != null) {
            errors.add(problem);
        }

        return errors.toArray(new EwfExpressionParserError[errors.size()]);
    }


    @Override
    public EwfExpressionParserNodeType getType() {
        return type;
    }

    @Override
    public IEwfExpressionParserNode[] getNodes() {
        return nodes;
    }

    @Override
    public String exportInnerText() {

        StringBuilder sb = new StringBuilder();


        // Each child contributes its full text including its own delimiters; for example, a text
        // child 'a' followed by a structured child with '(' and ')' around 'b' gives 'a(b)'.
        for (IEwfExpressionParserNode node : nodes) {
            sb.append(node.exportToString());
        }

        return sb.toString();
    }

    @Override
    public String exportToString() {
        StringBuilder sb = new StringBuilder();
        if (openSeq != null) {
            sb.append(openSeq);
        }

        sb.append(exportInnerText());

        if (closeSeq != null) {
            sb.append(closeSeq);
        }

        return sb.toString();
    }
}
