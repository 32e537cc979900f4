/*
 * Holds the app's push-message permission name as a string constant.
 */
package com.hs.wecript;

public final class Manifest {

    public static final class permission {
        /* Permission for push */
        public static final String C2D_MESSAGE ="com.hs.wecript.permission.C2D_MESSAGE";
    }
}
