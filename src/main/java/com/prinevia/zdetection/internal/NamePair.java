/*
 * Holds two public, mutable strings, first and second, which the constructor sets together.
 */
package com.prinevia.zdetection.internal;

@SuppressWarnings({"WeakerAccess", "unused"})
public class NamePair {

    public String first;
    public String second;

    public NamePair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
