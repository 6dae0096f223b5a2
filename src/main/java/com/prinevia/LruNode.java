/*
 * Entry base for LruList, which owns the prev and next links; getKey supplies the map key.
 */
package com.prinevia;

public abstract class LruNode {
    public LruNode prev;
    public LruNode next;

    public abstract String getKey();
}
