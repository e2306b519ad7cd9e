package com.CalreMex;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Generated permission names, each prefixed with the app package name.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.CalreMex.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.CalreMex.permission.MAPS_RECEIVE";
    }
}
