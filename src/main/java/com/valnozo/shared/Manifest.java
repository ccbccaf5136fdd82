package com.valnozo.shared;

/**
 * Holds the permission name declared in the Android manifest.
 */
public final class Manifest {

    public static final class permission {

        /**
         * Must equal the permission name declared in the app manifest character for character.
         */
        public static final String C2D_MESSAGE = "com.valnozo.android.wings.permission.C2D_MESSAGE";

    }

}
