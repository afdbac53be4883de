/*
 * Exposes the app's C2D_MESSAGE permission string as Manifest.permission.C2D_MESSAGE.
 */
package com.evnovio.android.free;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="com.evnovio.android.free.permission.C2D_MESSAGE";
    }
}
