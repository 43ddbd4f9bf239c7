package com.fendabex.stcroix;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Holds the permission name as a string constant for use in code.
         */
        public static final String C2D_MESSAGE="com.fendabex.stcroix.permission.C2D_MESSAGE";
    }
}
