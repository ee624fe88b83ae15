/*
 * Holds one permission name as a compile-time string constant, grouped under a nested class.
 */
package com.ixlador.kari_test;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ixlador.kari_test.permission.C2D_MESSAGE";
    }
}
