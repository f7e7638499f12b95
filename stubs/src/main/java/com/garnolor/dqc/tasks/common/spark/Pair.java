// Stand-in for the host platform's pair: two values.
package com.garnolor.dqc.tasks.common.spark;

public class Pair<A, B> {
    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A _1() {
        return first;
    }

    public B _2() {
        return second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
