/*
 * Holds the permission name that the generated activity requires of senders when it registers its
 * broadcast receivers.
 */
package com.belvavia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.belvavia.permission.C2D_MESSAGE";
    }
}
