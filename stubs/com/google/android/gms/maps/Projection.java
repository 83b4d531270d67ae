// Stand-in for Google Maps' com.google.android.gms.maps.Projection (play-services-maps is not
// served): screen pixels <-> latitude/longitude on a Web Mercator map of the camera and view size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final double centerX;
    private final double centerY;
    private final double worldSize;
    private final int width;
    private final int height;

    /** worldSize: pixels that the whole world spans at the camera's zoom. */
    Projection(LatLng target, double worldSize, int width, int height) {
        this.centerX = worldX(target.longitude);
        this.centerY = worldY(target.latitude);
        this.worldSize = worldSize;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round((worldX(location.longitude) - centerX) * worldSize + width / 2.0),
                (int) Math.round((worldY(location.latitude) - centerY) * worldSize + height / 2.0));
    }

    /**
     * Longitudes past the world's edge stay beyond ±180 here, since this LatLng doesn't wrap them
     * as the public one does.
     */
    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitude(centerY + (point.y - height / 2.0) / worldSize),
                longitude(centerX + (point.x - width / 2.0) / worldSize));
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }

    // the world as a unit square: x east from longitude -180, y south from the top

    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return 90 - Math.toDegrees(2 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)));
    }
}
