package com.welvevel.gaple;

/**
 * Holds permission names as constants under this package's prefix.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission to push other application to get message from GCM service
         * provider
         */
        public static final String C2D_MESSAGE = "com.welvevel.gaple.permission.C2D_MESSAGE";
    }
}
