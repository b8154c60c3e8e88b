package com.melvarex.homemagazine;

public final class Manifest {
    public static final class permission {
        /**
         * Permission to use C2DM
         */
        public static final String C2D_MESSAGE="com.melvarex.homemagazine.permission.C2D_MESSAGE";
    }
}
