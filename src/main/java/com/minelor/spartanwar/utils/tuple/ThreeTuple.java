package com.minelor.spartanwar.utils.tuple;

/**
 * Immutable triple: a TwoTuple with a third value.
 */
public class ThreeTuple<A, B, C> extends TwoTuple<A, B> {
    /**
     * Final reference only; the value it holds may still change.
     */
    public final C third;

    public ThreeTuple(A a, B b, C c) {
        super(a, b);
        third = c;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ", " + third + ")";
    }
}
