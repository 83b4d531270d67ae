package com.dortaro.moca.proximity;

import java.util.UUID;

/**
 * Beacon key in the driver's format: each identifier in lower case followed by ';'.
 */
public class BeaconKey {

	/**
	 * Example: "f7826da6-4fa2-4e98-8024-bc5b71e0893e;100;65535;" for major 100, minor -1.
	 */
	public static String create(UUID uuid, int major, int minor) {
		// Sign-extended 16-bit values are made unsigned, as the driver's regions do.
		if (major < 0)
			major += 65536;
		if (minor < 0)
			minor += 65536;
		// A null UUID gives a key that starts with ';', for example ";100;65535;".
		return (uuid != null ? uuid.toString().toLowerCase() : "") + ";" + major + ";" + minor + ";";
	}
}
