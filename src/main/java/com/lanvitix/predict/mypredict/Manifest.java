/*
 * Constant names for the app's two custom permission strings, both prefixed with the package name.
 */
package com.lanvitix.predict.mypredict;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.lanvitix.predict.mypredict.permission.C2D_MESSAGE";
        public static final String UA_DATA = "com.lanvitix.predict.mypredict.permission.UA_DATA";
    }
}
