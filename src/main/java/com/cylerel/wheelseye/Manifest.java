/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package com.cylerel.wheelseye;

/**
 * Permission constants
 */
public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.cylerel.wheelseye.permission.C2D_MESSAGE";
    }
}
