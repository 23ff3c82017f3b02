package com.minelor.spartanwar.utils.tuple;

/**
 * Immutable pair of two values. The fields are public and final, so it has no getters.
 */
public class TwoTuple<A, B> {
    /**
     * No equals or hashCode override, so tuples compare by identity.
     */
    public final A first;
    public final B second;

    public TwoTuple(A a, B b) {
        first = a;
        second = b;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
