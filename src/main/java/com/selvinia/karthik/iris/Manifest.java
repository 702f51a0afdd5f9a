/*
 * Compile-time constant holding the app's C2D_MESSAGE permission name.
 */
package com.selvinia.karthik.iris;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.selvinia.karthik.iris.permission.C2D_MESSAGE";
    }
}
