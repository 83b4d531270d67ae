/*
 * Shows a map that follows the device position and offers two actions: calling a fixed telephone
 * number directly, or first posting the stored location through RequestManager and then asking
 * whether to call. Location comes from QuadedorLocationManager. onCreate registers this fragment
 * as a listener and seeds the location field with the last known fix, onLocationChanged keeps the
 * field current and moves the camera, and onDestroy unregisters. The map is a MapFragment looked
 * up in the activity's fragment manager, so camera moves only take effect once getMapAsync has
 * delivered the GoogleMap to onMapReady.
 */
package com.quadedor.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.quadedor.R;
import com.quadedor.manager.QuadedorLocationManager;
import com.quadedor.network.RequestManager;

/**
 * Screen showing the user's position on a map, with buttons to call a fixed medical number and to
 * send the last known location first. Position updates arrive through QuadedorLocationManager, which
 * this fragment registers with in onCreate.
 */
public class VillasMedicalFragment extends QuadedorFragment implements OnMapReadyCallback, LocationListener {

    public static final String TAG = "VillasMedicalFragment";

    private static final String ARG_TITLE = "ARG_TITLE";

    /**
     * Read from the arguments in onCreate and may stay null, in which case requestToolbarTitle
     * leaves the toolbar title unchanged.
     */
    private String title;
    /**
     * Latest position known to this screen and the only value the send-location button posts, so
     * it stays null until the manager has a last known fix or an update arrives.
     */
    private Location location;
    /**
     * Set in onMapReady and null until then, which makes animateCameraToLocation do nothing before
     * the map is ready.
     */
    private GoogleMap googleMap;

    @Override
    protected void requestToolbarTitle() {
        if (title != null) { setToolbarTitle(title, QuadedorNavigationToolbar.ANIMATION.RIGHT); }
    }

    @Override
    public void requestToolbarRightIcon() {
        setToolbarRightButton(null, null);
    }

    @Override
    public void requestToolbarLeftIcon() {
        setToolbarLeftBackButton();
    }

    @Override
    public void requestToolbarColor() {
        setToolbarDefaultColor();
    }

    @Override
    protected void requestRequestedOrientation() {
        // Locks this screen to portrait whenever the base class asks for the orientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // Constructors
    public VillasMedicalFragment() {
        // Required empty public constructor
    }

    /**
     * Keeps the title in the arguments bundle, which Android restores when it recreates the
     * fragment, rather than only in a field.
     */
    public static VillasMedicalFragment newInstance(String title) {
        VillasMedicalFragment fragment = new VillasMedicalFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) { title = getArguments().getString(ARG_TITLE); }
        // Registered here and removed in onDestroy.
        QuadedorLocationManager.getInstance().addLocationlistener(this);
        // Seeding the field right after registering lets the send button work before the first
        // update arrives.
        location = QuadedorLocationManager.getInstance().getLastKnownLocation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_villas_medical, container, false);

        // The map fragment is found through the activity's fragment manager, not this fragment's
        // child manager; if no fragment has the id R.id.map, the next line throws a
        // NullPointerException.
        final MapFragment mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        Button callButton = (Button) view.findViewById(R.id.buttonVillasMedicalCall);
        Button locationButton = (Button) view.findViewById(R.id.buttonVillasMedicalSendLocation);
        callButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) { callMedicalServices(); }
        });
        locationButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) { sendLocationMedicalService(); }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Because the map fragment is held by the activity's fragment manager, it has to be
        // removed there explicitly when this view goes away; the null check covers the case where
        // it is already gone.
        MapFragment f = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map);
        if (f != null) { getActivity().getFragmentManager().beginTransaction().remove(f).commit(); }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the manager stops calling back into a
        // destroyed fragment.
        QuadedorLocationManager.getInstance().removeLocationListener(this);
    }

    private void sendLocationMedicalService() {
        if (location != null) {
            // The progress dialog is cancelled in both the success and the error listener, so it
            // does not outlive the request.
            final ProgressDialog dialog = ProgressDialog.show(getActivity(), getString(R.string.loading), null);
            RequestManager.getInstance().sendVillasMedicalLocation(location, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    dialog.cancel();
                    // Only a successful send leads to the call prompt; on error the progress
                    // dialog just closes with no message.
                    showCallMessage();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog.cancel();
                }
            });
        } else {
            // With no fix there is nothing to send, so the user sees a toast and no request is
            // made.
            Toast.makeText(getActivity(), R.string.quadedor_villas_location_error, Toast.LENGTH_LONG).show();
        }
    }

    private void showCallMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.quadedor_villas_confirm_message);
        builder.setPositiveButton(R.string.quadedor_villas_call, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callMedicalServices();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void callMedicalServices() {
        // ACTION_CALL places the call straight away instead of opening the dialer with the number
        // filled in.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+34000000000"));
        startActivity(intent);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.setMyLocationEnabled(true);
        // The first camera move uses the manager's current location rather than the stored field.
        Location location = QuadedorLocationManager.getInstance().getCurrentLocation();
        animateCameraToLocation(location);
    }

    public void animateCameraToLocation(Location location) {
        if (location != null && googleMap != null) {
            // Centres on the fix at zoom level 17, a close street-level view, and animates there
            // rather than jumping.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
                                                                                     location.getLongitude()), 17);
            googleMap.animateCamera(cameraUpdate);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates the field used by the send button, then follows the new position on the map once
        // the map is ready.
        this.location = location;
        animateCameraToLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public boolean onBackPressed() {
        return false;
    }

}
