/*
 * Factory methods that wrap two or three objects in a new TwoTuple or ThreeTuple.
 */
package com.minelor.spartanwar.utils.tuple;

public class Tuple {
    public static TwoTuple tuple(Object a, Object b) {
        return new TwoTuple(a, b);
    }

    public static ThreeTuple tuple(Object a, Object b, Object c) {
        return new ThreeTuple(a, b, c);
    }
}
