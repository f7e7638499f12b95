// Stand-in for the host platform's graph node: a value with edges to its kids.
package com.garnolor.dqc.commons.util.graph;

import java.util.ArrayList;
import java.util.List;

public class GraphNode<T> {

    private final T value;
    private final List<GraphNode<T>> kids = new ArrayList<GraphNode<T>>();

    GraphNode(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    /** Adds an edge from this node to the kid; a null kid is kept but leads nowhere. */
    public void addKid(GraphNode<T> kid) {
        kids.add(kid);
    }

    List<GraphNode<T>> getKids() {
        return kids;
    }
}
