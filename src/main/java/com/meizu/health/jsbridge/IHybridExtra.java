/*
 * Single-method contract with a no-argument add that returns nothing.
 */
package com.meizu.health.jsbridge;

public interface IHybridExtra {
    void add();
}
