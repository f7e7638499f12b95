// Stand-in for the host platform's directed graph: nodes with edges, topological order with a real cycle check.
package com.garnolor.dqc.commons.util.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Graph<T> {

    private static final int VISITING = 1;
    private static final int DONE = 2;

    private final List<GraphNode<T>> nodes = new ArrayList<GraphNode<T>>();

    public GraphNode<T> createNode(T value) {
        GraphNode<T> node = new GraphNode<T>(value);
        nodes.add(node);
        return node;
    }

    /**
     * Orders the nodes so that every node comes before its kids (depth-first search).
     *
     * @return the node values, parents first
     * @throws GraphCycleException when the edges form a cycle
     */
    public List<T> computeTopologicalOrder() throws GraphCycleException {
        Map<GraphNode<T>, Integer> state = new HashMap<GraphNode<T>, Integer>();
        List<T> order = new ArrayList<T>();
        for (GraphNode<T> node : nodes) {
            visit(node, state, order);
        }
        Collections.reverse(order);
        return order;
    }

    private void visit(GraphNode<T> start, Map<GraphNode<T>, Integer> state, List<T> order) throws GraphCycleException {
        if (state.containsKey(start)) {
            return;
        }
        // Iterative DFS: a stack of (node, index of the next kid) so deep graphs do not overflow.
        List<GraphNode<T>> stack = new ArrayList<GraphNode<T>>();
        List<Integer> next = new ArrayList<Integer>();
        stack.add(start);
        next.add(0);
        state.put(start, VISITING);
        while (!stack.isEmpty()) {
            int top = stack.size() - 1;
            GraphNode<T> node = stack.get(top);
            int i = next.get(top);
            List<GraphNode<T>> kids = node.getKids();
            if (i < kids.size()) {
                next.set(top, i + 1);
                GraphNode<T> kid = kids.get(i);
                if (kid == null) {
                    continue;
                }
                Integer s = state.get(kid);
                if (s == null) {
                    state.put(kid, VISITING);
                    stack.add(kid);
                    next.add(0);
                } else if (s == VISITING) {
                    throw new GraphCycleException("cycle through " + kid.getValue());
                }
            } else {
                state.put(node, DONE);
                order.add(node.getValue());
                stack.remove(top);
                next.remove(top);
            }
        }
    }
}
