/*
 * Encodes latitude and longitude as a geohash by halving ranges: bits alternate between longitude
 * and latitude, and every five bits become one base32 character.
 */
package com.dortaro.moca.utils;

import android.location.Location;

/**
 * Geohash encoding of coordinates.
 */
public class GeoHashUtils {

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    /**
     * Twelve characters carry sixty bits.
     */
    private static final int DEFAULT_PRECISION = 12;

    public static String encode(Location loc) {
        return encode(loc.getLatitude(), loc.getLongitude());
    }

    public static String encode(double lat, double lon) {
        return encode(lat, lon, DEFAULT_PRECISION);
    }

    public static String encode(double lat, double lon, int precision) {
        double[] latRange = {-90, 90};
        double[] lonRange = {-180, 180};
        StringBuilder hash = new StringBuilder(precision);
        boolean even = true;
        int bit = 0;
        int ch = 0;
        while (hash.length() < precision) {
            double[] range = even ? lonRange : latRange;
            double value = even ? lon : lat;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            // A value exactly on the midpoint goes to the upper half.
            if (value >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bit == 5) {
                // For lat 0 and lon 0, the first bits are 1,1,0,0,0, which is 24 and maps to 's';
                // every later bit is 0, so the hash is "s00000000000".
                hash.append(BASE32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }
}
