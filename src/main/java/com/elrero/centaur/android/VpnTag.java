/*
 * Pairs a category string with an optional sub tag. Equality, hashing and text cover both parts,
 * while isFrom matches on the category alone.
 */
package com.elrero.centaur.android;

/**
 * A tag made of a category and an optional sub tag.
 */

public final class VpnTag {
    private String category;
    private Object subtag;

    public VpnTag(String category) {
        this.category = category;
    }

    public VpnTag(String category, Object subtag) {
        this.category = category;
        this.subtag = subtag;
    }

    public Object subTag() {
        return subtag;
    }

    public VpnTag category() {
        // Strips the sub tag: a tag without one is returned as is, otherwise a new category-only
        // tag is built, so t.category().isFrom(t) holds for any tag t.
        return subtag==null ? this : new VpnTag(category);
    }

    public VpnTag append(Object tag) {
        return new VpnTag(category, tag);
    }

    public boolean isFrom(VpnTag t) {
        return category.equals(t.category);
    }

    public int hashCode() {
        return category.hashCode() + (subtag == null ? 0 : subtag.hashCode());
    }

    public String toString() {
        // No separator is inserted, so category "net" with sub tag 5 prints "net5".
        return category + (subtag != null ? subtag.toString() : "");
    }

    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        return (o instanceof VpnTag) && category.equals(((VpnTag) o).category)
                && (subtag == null && ((VpnTag) o).subtag == null || subtag != null && subtag.equals(((VpnTag) o).subtag));
    }
}
