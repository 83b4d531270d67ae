package com.quadedor;

/**
 * Class which contains the required permission to use the GCM system
 */
public final class Manifest {

	/**
	 * Class which will contain the GCM permissions
	 */
    public static final class permission {
        /**
         * The GCM permission string carries the package name fixed in this constant, and it must
         * match the one declared in the app manifest.
         */
        public static final String C2D_MESSAGE = "com.tapcitiesmallorcaes.gcm.permission.C2D_MESSAGE";

    }
}
