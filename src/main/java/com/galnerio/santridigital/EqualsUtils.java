package com.galnerio.santridigital;

final class EqualsUtils {
    private EqualsUtils() {
    }

    /**
     * True when both are null or a equals b.
     */
    static boolean equal(Object a, Object b) {
        // The result follows a's equals method, not b's.
        return (a == null) ? (b == null) : a.equals(b);
    }
}
