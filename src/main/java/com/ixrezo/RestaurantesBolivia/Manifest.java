package com.ixrezo.RestaurantesBolivia;

/**
 * Holds permission names as constants scoped to this package.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ixrezo.RestaurantesBolivia.permission.C2D_MESSAGE"; //needed in order to receive notifications from GCM
    }
}
