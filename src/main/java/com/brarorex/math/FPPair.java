/*
 * A serializable, mutable pair whose equality and hash cover both fields, with nulls allowed.
 * Example: first null and second "a" hash to 31 * (31 * 1 + 0) + 97 = 1058.
 */
package com.brarorex.math;

import java.io.Serializable;

/**
 * Two objects container.
 *
 */

public class FPPair<F, S> implements Serializable {
    static final long serialVersionUID = 10112014L;
    /**
     * Both fields are public and mutable; changing one while the pair sits in a hash-based
     * collection changes its hashCode.
     */
    public F first;
    public S second;

    public FPPair() {}

    public FPPair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result =
                prime * result +
                        ((first == null) ?
                                0 : first.hashCode());
        result =
                prime * result +
                        ((second == null) ?
                                0 : second.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison means a subclass instance never equals a plain FPPair holding the
        // same values.
        if (getClass() != obj.getClass())
            return false;
        FPPair other = (FPPair) obj;
        if (first == null) {
            if (other.first != null)
                return false;
        } else if (!first.equals(other.first))
            return false;
        if (second == null) {
            if (other.second != null)
                return false;
        } else if (!second.equals(other.second))
            return false;
        return true;
    }
}
