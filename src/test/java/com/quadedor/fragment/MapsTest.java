/*
 * Exercises the app's maps through the MapsMediaRig base, which supplies start, tap, draw,
 * moveDevice and the activity and content fields used throughout. Most tests open the Museums
 * list. They then find the visible GoogleMapFragment by searching the fragment tree, and check
 * what it drew by reading pixels of a Bitmap rendered from its view; native graphics mode is set
 * for this. Pins are tapped by projecting a LatLng to the map view and adding the view's offset in
 * the window. The medical tests also read back from StandInServer the locations it received.
 */
package com.quadedor.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.dortaro.moca.ShadowPlayServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quadedor.MapsMediaRig;
import com.quadedor.GoogleMapFragment;
import com.quadedor.R;
import com.quadedor.StartApp;
import com.quadedor.manager.QuadedorLocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The maps' jobs, each from the app as {@link StartApp} starts it: a category's map with
 * its numbered pins and route, a pin's selection, the expanded map, a point's own map, the medical
 * emergency's map and location, and the 360° section's selector. Pins are tapped where the map
 * shows them, through the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPlayServices.class, ShadowPlayServices.Device.class},
        instrumentedPackages = "com.google.android.gms.common")
public class MapsTest extends MapsMediaRig {

    /** Plaça de Cort, in Palma's old town. */
    private static final double LATITUDE = 39.5696;
    // Tests that need a location move the device here; the medical test expects the camera centred
    // on these values and the posted location equal to their string forms.
    private static final double LONGITUDE = 2.6502;
    /** Can Prunera museum (point 213), number 6 of the 24 in Museums, far from the others. */
    private static final LatLng CAN_PRUNERA = new LatLng(39.7664, 2.7152);

    // Goes home, then CULTURE, then MUSEUMS, so callers start from the 24-point museums list with
    // its map.
    private void openMuseums() throws InterruptedException {
        start();
        StartApp.openHomeRow(activity, "CULTURE");
        StartApp.tap(content, "MUSEUMS");
    }

    /** The shown map of the screen. */
    private GoogleMapFragment shownMap() {
        // Searches from the activity's own fragment manager.
        return shownMap(activity.getSupportFragmentManager());
    }

    // Depth-first over the visible fragments, descending into each child manager, and skipping
    // null entries of the list. It returns the first GoogleMapFragment found, or null if none is
    // visible; with two visible maps, the earlier one in getFragments wins.
    private static GoogleMapFragment shownMap(FragmentManager fragmentManager) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != null && fragment.isVisible()) {
                GoogleMapFragment map = fragment instanceof GoogleMapFragment ? (GoogleMapFragment) fragment
                        : shownMap(fragment.getChildFragmentManager());
                if (map != null) {
                    return map;
                }
            }
        }
        return null;
    }

    /** Where the map shows that place, in the window. */
    private static Point onScreen(GoogleMapFragment map, LatLng place) {
        // toScreenLocation gives a position inside the map view; adding the view's window origin
        // turns it into window coordinates for the decor-view tap. Example: a place at (120, 300)
        // in a map view starting at (0, 200) is tapped at (120, 500).
        Point point = map.getMap().getProjection().toScreenLocation(place);
        int[] origin = new int[2];
        map.getView().getLocationInWindow(origin);
        return new Point(origin[0] + point.x, origin[1] + point.y);
    }

    /** Taps the pin that stands on that place (its foot is on the place). */
    private void tapPin(LatLng place) throws InterruptedException {
        Point point = onScreen(shownMap(), place);
        // The tap lands 10 px above the place because the pin's foot is on the coordinate and its
        // body rises above it.
        tap(activity.getWindow().getDecorView(), point.x, point.y - 10);
    }

    @Test
    public void categoryMapShowsItsPinsAndTheRoute() throws Exception {
        openMuseums();
        // Tapped where it shows: the 360° section's selector, in the same layout, lies over it
        Rect filter = new Rect();
        // getGlobalVisibleRect gives the filter's on-screen rectangle, whose centre is then tapped
        // through the window.
        StartApp.waitFor(content, "Filter results").getGlobalVisibleRect(filter);
        tap(activity.getWindow().getDecorView(), filter.centerX(), filter.centerY());
        StartApp.tap(content, "Old town walk");

        // The route filter leaves two numbered rows, each read as number, name and category in
        // order.
        List<String> list = StartApp.visibleTexts(content.findViewById(R.id.linearLayoutListPoi));
        assertEquals(Arrays.asList("1", "ES BALUARD MUSEUM", "Art", "2", "MALLORCA CATHEDRAL", "History"), list);
        GoogleMapFragment map = shownMap();
        // The bitmap is drawn from the map view itself, so projected coordinates index it
        // directly, with no window offset.
        Bitmap drawn = draw(map.getView());
        int routeColor = activity.getResources().getColor(R.color.route_color);
        // Every pixel exactly equal to the route colour resource is counted; more than 50 means a
        // line was drawn rather than a stray pixel.
        int routePixels = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                routePixels += drawn.getPixel(x, y) == routeColor ? 1 : 0;
            }
        }
        assertTrue("the route's line is drawn", routePixels > 50);
        for (LatLng place : Arrays.asList(new LatLng(39.5697, 2.6419), new LatLng(39.5675, 2.6484))) {
            Point point = map.getMap().getProjection().toScreenLocation(place);
            // The pixel 4 px above each projected place must hold the expected pin value, since
            // the pin's foot is on the place.
            assertEquals("a pin stands on " + place, 0xFFC62828, drawn.getPixel(point.x, point.y - 4));
        }
    }

    @Test
    public void pinSelectsItsPointAndASecondTapOpensIt() throws Exception {
        openMuseums();
        // Row "6" is checked by the name in its parent row before its pin is tapped.
        assertEquals("CAN PRUNERA MUSEUM", ((TextView) ((View) StartApp.waitFor(content, "6").getParent())
                .findViewById(R.id.textViewNameRow)).getText());
        // The pin is tapped on the expanded map, after the layout has settled.
        content.findViewById(R.id.buttonMapExpander).performClick();
        StartApp.settle(activity);

        tapPin(CAN_PRUNERA);
        // The first tap only selects: the camera centres the pin, compared on longitude within
        // 1e-6, and "More info" does not appear yet.
        CameraPosition camera = shownMap().getMap().getCameraPosition();
        assertEquals("the map centres the selected pin", CAN_PRUNERA.longitude, camera.target.longitude, 1e-6);
        assertNull(StartApp.find(content, "More info"));

        // A second tap on the same pin opens the point, whose name and "More info" must then show.
        tapPin(CAN_PRUNERA);
        StartApp.waitFor(content, "CAN PRUNERA MUSEUM");
        StartApp.waitFor(content, "More info");
    }

    @Test
    public void mapExpandsAndCloses() throws Exception {
        openMuseums();
        View list = content.findViewById(R.id.customScrollView);
        View close = content.findViewById(R.id.imageButtonCloseMap);

        content.findViewById(R.id.buttonMapExpander).performClick();
        StartApp.settle(activity);
        // While the map is expanded the list is hidden and the close button is shown; closing
        // reverses both and brings the rows back.
        assertFalse(list.isShown());
        assertTrue(close.isShown());

        close.performClick();
        StartApp.settle(activity);
        assertTrue(list.isShown());
        assertFalse(close.isShown());
        StartApp.waitFor(content, "ES BALUARD MUSEUM");
    }

    @Test
    public void pointMapShowsItsBalloonWithFourRowsOfText() throws Exception {
        openMuseums();
        // The device gets a location before the point opens, so the balloon has a distance row to
        // draw.
        moveDevice(activity, LATITUDE, LONGITUDE);
        StartApp.tap(content, "ES BALUARD MUSEUM");
        View point = StartApp.waitFor(content, "ES BALUARD MUSEUM");
        // Climbs from the name's view until an ancestor contains a "Map" text, so the tap hits
        // this point page's Map control.
        while (StartApp.find(point, "Map") == null) {
            point = (View) point.getParent();
        }
        StartApp.tap(point, "Map");

        GoogleMapFragment map = shownMap();
        assertEquals("ES BALUARD MUSEUM", StartApp.title(activity));
        // The balloon (its plain colour) and the rows of text drawn on it: name (two lines),
        // category and distance, each row apart from the next
        Bitmap drawn = draw(map.getView());
        Point foot = map.getMap().getProjection().toScreenLocation(new LatLng(39.5697, 2.6419));
        // The balloon's colour is sampled 70 px left of the foot and 2 px above it.
        int balloon = drawn.getPixel(foot.x - 70, foot.y - 2);
        int top = foot.y - 1;
        // Walks up the column at foot.x - 70 while the colour stays the balloon's, which finds the
        // balloon's top edge.
        while (top > 0 && drawn.getPixel(foot.x - 70, top - 1) == balloon) {
            top--;
        }
        int rows = 0;
        boolean inRow = false;
        for (int y = top; y < foot.y; y++) {
            boolean ink = false;
            for (int x = foot.x - 70; x < foot.x + 70 && !ink; x++) {
                ink = drawn.getPixel(x, y) != balloon;
            }
            rows += ink && !inRow ? 1 : 0;
            inRow = ink;
        }
        assertEquals(4, rows);
    }

    @Test
    public void medicalHelpSendsTheDeviceLocationAndOffersTheCall() throws Exception {
        start();
        moveDevice(activity, LATITUDE, LONGITUDE);
        // The count before opening lets the test find its own entry in the server's list, which
        // keeps entries from earlier tests.
        int before = received().size();
        StartApp.openHomeRow(activity, "MEDICAL HELP");

        // An array holds the map passed to the callback, because a local captured by the anonymous
        // class must be effectively final.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // idle lets the map callback run before map[0] is read.
        StartApp.idle(100);
        assertEquals(LATITUDE, map[0].getCameraPosition().target.latitude, 1e-6);
        assertEquals(LONGITUDE, map[0].getCameraPosition().target.longitude, 1e-6);

        StartApp.tap(content, "Send my location");
        List<Map<String, String>> received = received();
        assertEquals(before + 1, received.size());
        // The posted coordinates are compared as the strings that String.valueOf makes of the
        // doubles.
        assertEquals(String.valueOf(LATITUDE), received.get(before).get("latitude"));
        assertEquals(String.valueOf(LONGITUDE), received.get(before).get("longitude"));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertEquals(activity.getString(R.string.quadedor_villas_confirm_message), shadowOf(offer).getMessage());
        // Confirming the offer must start an ACTION_CALL intent to the shown number.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle(100);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+34000000000", call.getDataString());
    }

    /** The medical locations the app backend received, as it lists them. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> received() throws IOException {
        // Jackson reads the server's JSON list into maps; the element types are not checked, hence
        // the suppression.
        return new ObjectMapper().readValue(new URL(StandInServer.baseUrl() + "/app/villasmedical/location"), List.class);
    }

    @Test
    public void medicalHelpWithoutLocationSaysSo() throws Exception {
        start();
        StartApp.openHomeRow(activity, "MEDICAL HELP");
        StartApp.tap(content, "Send my location");

        // Without moveDevice no location is known, so the tap shows the location error toast.
        assertEquals(activity.getString(R.string.quadedor_villas_location_error), ShadowToast.getTextOfLatestToast());
        // Nothing was sent: no progress, no call offered
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog must be neither the progress of a send nor the call offer.
        assertFalse(latest instanceof ProgressDialog);
        assertFalse(activity.getString(R.string.quadedor_villas_confirm_message).equals(shadowOf(latest).getMessage()));

        // Left, the screen no longer listens to the location
        activity.onBackPressed();
        StartApp.settle(activity);
        // locationListeners is read by reflection from the QuadedorLocationManager singleton;
        // after leaving, no entry may be the VillasMedicalFragment.
        List<?> listeners = ReflectionHelpers.getField(QuadedorLocationManager.getInstance(), "locationListeners");
        for (Object listener : listeners) {
            assertFalse(listener instanceof VillasMedicalFragment);
        }
    }

    @Test
    public void photos360SelectorShowsItsEntries() throws Exception {
        start();
        // The drawer item's text is the photos_360 string in upper case.
        StartApp.openDrawerItem(activity, activity.getString(R.string.photos_360).toUpperCase());

        View selector = content.findViewById(R.id.horizontalScrollViewSubcategoriesCategory);
        assertEquals(Arrays.asList("All", "Beaches", "Food and drink"), StartApp.visibleTexts(selector));
        TextView beaches = StartApp.waitFor(selector, "Beaches");
        // Each entry must be at least one text line high, so its label is not cut off.
        assertTrue("the entry is " + beaches.getHeight() + " px high", beaches.getHeight() >= beaches.getLineHeight());
        // Choosing Beaches must narrow the section to beach content, such as the expected name.
        beaches.performClick();
        StartApp.settle(activity);
        StartApp.waitFor(content, "Can Pere Antoni beach");
    }
}
