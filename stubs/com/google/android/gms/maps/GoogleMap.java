// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (play-services-maps is not
// served; the map renderer is a device service): keeps the camera, markers, polylines and ground
// overlays the code sets, draws them plainly on a blank background (no tiles) and turns a tap into
// a marker click or a map click.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    /** View size used while the map has not been laid out. */
    private static final int UNLAID_SIZE = 512;

    private final UiSettings uiSettings = new UiSettings();
    private final ArrayList<Marker> markers = new ArrayList<Marker>();
    private final ArrayList<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    private final ArrayList<GroundOverlay> groundOverlays = new ArrayList<GroundOverlay>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindow;
    private MapView view;

    private final Marker.Owner owner = new Marker.Owner() {
        @Override
        public void onInfoWindow(Marker marker, boolean shown) {
            if (shown) {
                if (infoWindowMarker != null && infoWindowMarker != marker) {
                    infoWindowMarker.hideInfoWindow();
                }
                infoWindowMarker = marker;
                infoWindow = null;
                // Without an adapter, or when both adapter methods return null, no window is
                // drawn, whereas the real map draws its default window with the marker's title and
                // snippet. Views from getInfoContents are also drawn without the real default
                // frame.
                if (infoWindowAdapter != null) {
                    infoWindow = infoWindowAdapter.getInfoWindow(marker);
                    if (infoWindow == null) {
                        infoWindow = infoWindowAdapter.getInfoContents(marker);
                    }
                }
            } else if (marker == infoWindowMarker) {
                infoWindowMarker = null;
                infoWindow = null;
            }
            invalidate();
        }
    };

    /** The view the hosting fragment shows. */
    View createView(Context context) {
        view = new MapView(context);
        return view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * This is ignored and no my-location layer is shown, whereas the real map draws it and throws
     * SecurityException without a location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /**
     * This is ignored and returns nothing, while the real method returns a boolean telling whether
     * indoor maps were enabled.
     */
    public void setIndoorEnabled(boolean enabled) {
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera.target, worldSize(camera.zoom), width(), height());
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            // Before layout the fit uses a 512-pixel square, whereas the real map throws
            // IllegalStateException for a bounds update on a map that has not been laid out.
            camera = fit(update.bounds, update.padding);
        } else {
            camera = update.position;
        }
        invalidate();
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        // no animation: the camera gets there at once
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * The duration is ignored as well, so the move and onFinish happen at once.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        animateCamera(update, callback);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, owner);
        markers.add(marker);
        invalidate();
        return marker;
    }

    /**
     * This returns nothing, while the real method returns a Polyline handle for later changes or
     * removal.
     */
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        invalidate();
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay groundOverlay = new GroundOverlay(options);
        groundOverlays.add(groundOverlay);
        invalidate();
        return groundOverlay;
    }

    /** Removes the markers, polylines and overlays. */
    public void clear() {
        markers.clear();
        polylines.clear();
        groundOverlays.clear();
        infoWindowMarker = null;
        infoWindow = null;
        invalidate();
    }

    /** A tap on the map view: on a marker it clicks the marker, elsewhere the map. */
    void tap(int x, int y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (iconRect(marker, projection).contains(x, y)) {
                // unless the listener takes the click, the map centres the marker and opens its window
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                    moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
                    marker.showInfoWindow();
                }
                return;
            }
        }
        if (infoWindowMarker != null) {
            infoWindowMarker.hideInfoWindow();
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
        }
    }

    private CameraPosition fit(LatLngBounds bounds, int padding) {
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        double scale = Math.min(Math.max(1, width() - 2 * padding) / Math.max(east - west, 1e-9),
                Math.max(1, height() - 2 * padding) / Math.max(south - north, 1e-9));
        float zoom = (float) (Math.log(scale / worldSize(0)) / Math.log(2));
        LatLng target = new LatLng(Projection.latitude((north + south) / 2),
                Projection.longitude(((west + east) / 2) % 1));
        return new CameraPosition(target, Math.max(2, Math.min(21, zoom)));
    }

    private double worldSize(float zoom) {
        return 256 * density() * Math.pow(2, zoom);
    }

    private float density() {
        return view != null ? view.getResources().getDisplayMetrics().density : 1;
    }

    private int width() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : UNLAID_SIZE;
    }

    private int height() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : UNLAID_SIZE;
    }

    private void invalidate() {
        if (view != null) {
            view.invalidate();
        }
    }

    /** Where a marker's icon sits: its bottom centre on the marker's point. */
    private Rect iconRect(Marker marker, Projection projection) {
        Point point = projection.toScreenLocation(marker.getPosition());
        Bitmap icon = icon(marker);
        int w = icon != null ? icon.getWidth() : (int) (24 * density());
        int h = icon != null ? icon.getHeight() : (int) (36 * density());
        return new Rect(point.x - w / 2, point.y - h, point.x + w / 2, point.y);
    }

    private Bitmap icon(Marker marker) {
        return marker.getIcon() != null && view != null ? marker.getIcon().getBitmap(view.getResources()) : null;
    }

    private final class MapView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float downX;
        private float downY;

        MapView(Context context) {
            super(context);
            setBackgroundColor(0xffe8e4da);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Projection projection = getProjection();
            for (GroundOverlay overlay : groundOverlays) {
                Bitmap bitmap = overlay.getImage() != null ? overlay.getImage().getBitmap(getResources()) : null;
                if (bitmap != null) {
                    Point sw = projection.toScreenLocation(overlay.getBounds().southwest);
                    Point ne = projection.toScreenLocation(overlay.getBounds().northeast);
                    canvas.drawBitmap(bitmap, null, new Rect(sw.x, ne.y, ne.x, sw.y), null);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            // Every polyline is stroked 3 dp wide, whatever width its options set, while the real
            // map uses each polyline's own width.
            paint.setStrokeWidth(3 * density());
            for (PolylineOptions polyline : polylines) {
                Path path = new Path();
                for (LatLng latLng : polyline.getPoints()) {
                    Point point = projection.toScreenLocation(latLng);
                    if (path.isEmpty()) {
                        path.moveTo(point.x, point.y);
                    } else {
                        path.lineTo(point.x, point.y);
                    }
                }
                paint.setColor(polyline.getColor());
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffd03030);
            for (Marker marker : markers) {
                Rect rect = iconRect(marker, projection);
                Bitmap icon = icon(marker);
                if (icon != null) {
                    canvas.drawBitmap(icon, null, rect, null);
                } else {
                    canvas.drawCircle(rect.centerX(), rect.top + rect.width() / 2f, rect.width() / 2f, paint);
                }
            }
            if (infoWindow != null && infoWindowMarker != null) {
                Rect rect = iconRect(infoWindowMarker, projection);
                infoWindow.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                infoWindow.layout(0, 0, infoWindow.getMeasuredWidth(), infoWindow.getMeasuredHeight());
                canvas.save();
                canvas.translate(rect.centerX() - infoWindow.getMeasuredWidth() / 2f,
                        rect.top - infoWindow.getMeasuredHeight());
                infoWindow.draw(canvas);
                canvas.restore();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only taps are handled: drags, flings and pinches never move the camera, unlike the
            // real map's gestures.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && Math.hypot(event.getX() - downX, event.getY() - downY)
                    < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                tap((int) event.getX(), (int) event.getY());
            }
            return true;
        }
    }
}
