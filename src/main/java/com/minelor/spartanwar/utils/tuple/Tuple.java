package com.minelor.spartanwar.utils.tuple;

public class Tuple {
    /**
     * Overloads pick the tuple size from the number of arguments.
     */
    public static TwoTuple tuple(Object A, Object B) {
        return new TwoTuple(A, B);
    }

    public static ThreeTuple tuple(Object A, Object B, Object C) {
        return new ThreeTuple(A, B, C);
    }
}
