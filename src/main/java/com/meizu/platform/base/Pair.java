/*
 * Mutable holder for two values; fields are public and settable.
 */
package com.meizu.platform.base;

public class Pair<F, S> {
    public F first;
    public S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
