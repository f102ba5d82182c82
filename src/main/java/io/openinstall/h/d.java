/*
 * Immutable pair of two untyped values, a and b, set once at construction.
 */
package io.openinstall.h;

/**
 * Pair of a block id (a) and its block holder (b).
 */
public class d {
    public final Object a;

    public final Object b;

    public d(Object first, Object second) {
        this.a = first;
        this.b = second;
    }
}
