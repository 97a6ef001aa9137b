/*
 * Declares the app's custom C2D_MESSAGE permission name as a constant string.
 */
package de.priderio.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="de.priderio.app.permission.C2D_MESSAGE";
    }
}
