/*
 * Holds the package's message permission name as a nested string constant.
 */
package com.elravo.kingdom;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "com.elravo.kingdom.permission.C2D_MESSAGE";
    }

}
