package com.valberia.android;

public final class Manifest {
    public static final class permission {
        /**
         * Name of the permission required to receive C2DM messages for this package.
         */
        public static final String C2D_MESSAGE="com.valberia.android.permission.C2D_MESSAGE";
    }
}
