/*
 * Exposes Android permission names as string constants, grouped in a nested permission class for
 * reference elsewhere.
 */
package com.ellemex.gamecenter;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String INSTALL_PACKAGES="android.permission.INSTALL_PACKAGES";
        public static final java.lang.String JPUSH_MESSAGE="com.ellemex.gamecenter.permission.JPUSH_MESSAGE";
    }
}
