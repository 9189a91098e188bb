package com.galmera.assistant;

/**
 * Holds the flashlight permission name as Manifest.permission.FLASHLIGHT.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Allows access to the flashlight
         */
        public static final String FLASHLIGHT="android.permission.FLASHLIGHT";
    }
}
