package com.quadedor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.quadedor.data.Event;
import com.quadedor.data.PointOfInterest;
import com.quadedor.database.CityContentManager;
import com.quadedor.fragment.BackableFragment;
import com.quadedor.fragment.QuadedorNavigationToolbar;
import com.quadedor.manager.QuadedorLocationManager;
import com.quadedor.util.InfoWindowAdapter;
import com.quadedor.util.listeners.GoogleMapMarkerSelectorClickListener;
import com.quadedor.util.listeners.TabletGoogleMapMarkerSelectorClickListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Classe que controla el comportamiento general de los mapas de la aplicación.
 * Incluye como mapa Base de Google Maps y todas las configuraciones pertinentes.
 */
public class GoogleMapFragment extends SupportMapFragment implements GoogleMap.OnCameraChangeListener, BackableFragment {

	//TAG
	public final static String TAG = "GoogleMapFragment";

	// Activity contenedora del fragment
	public MainActivity activity;

	// OnmarkerclickListener controlador
	private GoogleMap.OnMarkerClickListener onMarkerClickListener;

	// Markers preestablecidos en el mapa en caso de haberlos y que serás limpiados al redefinirlos
	protected ArrayList<Marker> setMarkers;

	// Boolean indicando si se ha metido el fragment en otro fragment o no (si no el fragment controlará el estilo de la toolbar)
	protected boolean isContained = false;

	// El título que llevará la toolbar
	private String title;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.activity = (MainActivity) activity;
		}
		catch (ClassCastException e) {
			Log.e("Fragment Activity", "El Activity debe implementar la interfaz FragmentIterationListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		setUpToolbar();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			setUpToolbar();
		}
	}

	private void setUpToolbar () {
		setToolbarTitle();
		setToolbarRightIcon();
		setToolbarLeftIcon();
		setToolbarColor();
		setRequestedOrientation();
	}

	private void setToolbarTitle () {
		if (!isContained) {
			activity.navigationFragment.setToolbarTitle(title, QuadedorNavigationToolbar.ANIMATION.RIGHT);
		}
	}

	private void setToolbarRightIcon () {
		if (!isContained) {
			activity.navigationFragment.setToolbarRightButton(null, null);
		}
	}

	private void setToolbarLeftIcon () {
		if (!isContained) {
			activity.navigationFragment.setToolbarLeftBackButton();
		}
	}

	private void setToolbarColor () {
		if (!isContained) {
			activity.navigationFragment.setToolbarDefaultColor();
		}
	}

	private void setRequestedOrientation () {
		if (!isContained) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	//FUNCIONS INSTANCIACIÓ , ETC

	/**
	 * Funció creadora de l'instancia del Fragment
	 * @return GoogleMapFragment
	 */
	public static GoogleMapFragment newInstance (boolean isContained) {
		GoogleMapFragment googleMapFragment = new GoogleMapFragment();
		Bundle args = new Bundle();
		args.putBoolean("isContained", isContained);
		googleMapFragment.setArguments(args);
		return googleMapFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {
			isContained		=	getArguments().getBoolean("isContained");
		}
		catch (NullPointerException e) {

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Get the View
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Mostramos al usuario donde se encuentra
		getMap().setMyLocationEnabled(true);

		// Ocultamos el botón de ubicación de Google Maps
		getMap().getUiSettings().setMyLocationButtonEnabled(false);

		// Desactivamos los controles de Google Maps
		getMap().getUiSettings().setZoomControlsEnabled(false);

		// Obtenemos la latitud y longitud del punto inicial de la zona
		SharedPreferences sharedPreferences = activity.getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
		LatLng latLng = new LatLng(sharedPreferences.getFloat("startingPointLatitude", 0), sharedPreferences.getFloat("startingPointLongitude", 0));

		// Centramos el mapa
		getMap().moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().target(latLng).zoom(15).build()));

		return view;
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
	}

	public void setIndoorEnabled (boolean enabled) {
		getMap().setIndoorEnabled(enabled);
	}
	public void setLocationEnabled (boolean enabled) {
		getMap().setMyLocationEnabled(enabled);
		getMap().getUiSettings().setMyLocationButtonEnabled(false);
	}
	public void setZoomControlsEnabled (boolean enabled) {
		getMap().getUiSettings().setZoomControlsEnabled(enabled);
	}
	public void setOnMarkerClickListener (GoogleMap.OnMarkerClickListener onMarkerClickListener) {
		this.onMarkerClickListener = onMarkerClickListener;
		getMap().setOnMarkerClickListener(onMarkerClickListener);
		getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				restoreMapMarkers();
			}
		});
	}

	public void setInfoWindowAdapter (LayoutInflater layoutInflater) {
		getMap().setInfoWindowAdapter(new InfoWindowAdapter(layoutInflater));
	}

	public void setMapMarkers (ArrayList<PointOfInterest> picArray) {
		getMap().clear();
		if (setMarkers != null) {
			setMarkers.clear();
		}
		// Any previous markers were already removed from the map by clear(); the list is rebuilt
		// so that an index passed to clickMarker matches the marker list, but POIs at exactly 0,0
		// are skipped and then shift every later index down by one.
		setMarkers = new ArrayList<Marker>(picArray.size());
		for (int i = 0; i < picArray.size(); i++) {
			PointOfInterest poi = picArray.get(i);
			LatLng coordinate = new LatLng(poi.getLatitude(), poi.getLongitude());
			// A point at exactly 0,0 is treated as having no coordinates and gets no marker,
			// though its number i + 1 is still consumed, so the pin labels keep the list order.
			if (coordinate.latitude != 0 || coordinate.longitude != 0) {
				// The marker title carries the POI id as text so the info window and click
				// listeners can resolve the point; the snippet carries the shown number.
				setMarkers.add(addNumberedMarker(coordinate, i + 1, "" + poi.getId()));
			}
		}
	}

	public void setEventsMapMarkers (ArrayList<Event> events) {
		getMap().clear();
		if (setMarkers != null) {
			setMarkers.clear();
		}
		setMarkers = new ArrayList<Marker>(events.size());
		for (int i = 0; i < events.size(); i++) {
			Event event = events.get(i);
			// Each event is placed at its point of interest's coordinates; the title packs
			// "poiId,eventName", so an event name containing a comma makes the title ambiguous to
			// split.
			PointOfInterest poi = CityContentManager.getPointOfInterestById(event.getPointOfInterestId(), activity);
			LatLng coordinate = new LatLng(poi.getLatitude(), poi.getLongitude());
			if (coordinate.latitude != 0 || coordinate.longitude != 0) {
				setMarkers.add(addNumberedMarker(coordinate, i + 1, poi.getId() + "," + event.getName()));
			}
		}
	}

	public void addMarker (LatLng coordinate) {
		// Creamos el marker
		MarkerOptions markerOptions = new MarkerOptions().position(coordinate);

		// Establecemos como icono el pin
		markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin));

		// Añadimos el Marker
		getMap().addMarker(markerOptions);
	}

	protected Marker addNumberedMarker (LatLng coordinate, int number, String id) {
		// Cogemos el bitmap de los recursos
		BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.pin);

		// Creamos el bitmap mutable para los cambios
		assert bitmapDrawable != null;
		// The drawable's bitmap is shared resource data; copying it into a mutable ARGB_8888
		// bitmap lets each marker draw its own number without altering the shared pin.
		Bitmap mutableBitmap = bitmapDrawable.getBitmap();
		mutableBitmap = mutableBitmap.copy(Bitmap.Config.ARGB_8888, true);

		// Definimos las configuraciones del textpaint
		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/FjallaOne-Regular.ttf"));
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
				getResources().getDisplayMetrics()));

		// Canvas
		Canvas canvas = new Canvas(mutableBitmap);

		// Dibujamos el texto en el bitmap
		canvas.drawText("" + number, canvas.getWidth() / 2,(int) (canvas.getHeight() / 2.5),
				textPaint);

		// Creamos el marker
		MarkerOptions markerOptions = new MarkerOptions().position(coordinate);

		// Establecemos como icono el pin numerado
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mutableBitmap));

		// Especificamos el PointOfInterestId
		markerOptions.title(id);

		// Ponemos el numero del marker como snippet
		markerOptions.snippet("" + number);

		// Añadimos el Marker
		return getMap().addMarker(markerOptions);
	}

	public void addPointOfInterestMarker (PointOfInterest poi) {

		// Establecemos el título de la toolbar
		title = poi.getName().toUpperCase();
		activity.navigationFragment.setToolbarTitle(poi.getName().toUpperCase(),
						QuadedorNavigationToolbar.ANIMATION.LEFT);

		// Cogemos el bitmap de los recursos
		BitmapDrawable bitmapDrawable;
		if (poi.getPromoText().equals("")) {
			bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.balloon);
		}
		else {
			bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.balloon_promo);
		}

		// Creamos el bitmap mutable para los cambios
		assert bitmapDrawable != null;
		Bitmap mutableBitmap = bitmapDrawable.getBitmap();
		mutableBitmap = mutableBitmap.copy(Bitmap.Config.ARGB_8888, true);

		float maxWidth;
		maxWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());

		float position;

		float[] widths;
		float width;
		int ind;

		String toPrint = poi.getName();

		// Definimos el array de widths
		widths = new float[toPrint.length()];

		// Definimos las configuraciones del textpaint
		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/FjallaOne-Regular.ttf"));
		textPaint.setColor(getResources().getColor(R.color.title_row));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14.5f,
				getResources().getDisplayMetrics()));
		// Per-character widths let the loop below find the first character at which the name
		// reaches the 120 dp line width.
		textPaint.getTextWidths(toPrint, widths);

		// Comprobamos si podremos dibujar el texto completo o no ( si será mas largo que la linea o no )
		width = 0.0f;
		for (ind = 0; ind < widths.length; ind++) {

			width += widths[ind];

			if (width >= maxWidth) {
				// The cut falls at the last space before the overflowing character, so the first
				// line ends on a whole word; a name with no space before that point is cut at the
				// overflowing character.
				toPrint = ellipsizeTextWrapWords(toPrint.substring(0, ind));
				break;
			}

		}

		// Canvas
		Canvas canvas = new Canvas(mutableBitmap);

		// Definimos las posiciones iniciales ( están ajustadas al balloon poi )
		position = canvas.getHeight() / 2.8f;
		float position2 = canvas.getHeight() / 2.0f;
		float position3 = canvas.getHeight() / 1.7f;
		float position4 = canvas.getHeight() / 1.4f;

		// Si hay que dividirlo en mas filas , lo hacemos
		if (toPrint.length() < poi.getName().length()) {

			position = canvas.getHeight() / 3.0f;
			position2 = canvas.getHeight() / 1.8f;
			position3 = canvas.getHeight() / 1.6f;

			// The trim drops the space at which the first line was cut, so the second line starts
			// on the next word.
			String secondLine = poi.getName().substring(toPrint.length()).trim();

			// Nos preparamos para buscar donde tenemos que cortar y añadir los 3puntos
			widths = new float[secondLine.length()];

			// Get widths from text characters
			textPaint.getTextWidths(secondLine, widths);

			// Comprobamos si podremos dibujar el texto completo o no ( si será mas largo que la linea o no )
			width = 0.0f;
			for (ind = 0; ind < widths.length; ind++) {

				width += widths[ind];

				if (width >= maxWidth) {

					// The second line is cut three characters before the overflow point to leave
					// room for the "..." that follows, keeping the text within 120 dp; an overflow
					// within the first three characters gives a negative index.
					secondLine = secondLine.substring(0, ind - 3);
					secondLine += "...";
					break;
				}
			}

			// Dibujamos el texto en el bitmap
			canvas.drawText(secondLine, canvas.getWidth() / 2, canvas.getHeight() / 2.2f,
					textPaint);

		}

		// Dibujamos el texto en el bitmap
		canvas.drawText(toPrint, canvas.getWidth() / 2, position, textPaint);

		// Ahora nos encargamos de la categoria
		String categoryName = CityContentManager.getCategoryNameById(poi.getCategoryId() + "", activity);
		toPrint = categoryName;

		// Definimos el array de widths
		widths = new float[toPrint.length()];

		// Definimos las configuraciones del textpaint
		textPaint.setColor(getResources().getColor(R.color.category_row));
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11f,
				getResources().getDisplayMetrics()));
		textPaint.getTextWidths(toPrint, widths);

		// Comprobamos si podremos dibujar el texto completo o no ( si será mas largo que la linea o no )
		width = 0.0f;
		for (ind = 0; ind < widths.length; ind++) {

			width += widths[ind];

			if (width >= maxWidth) {
				// The category name wraps like the title, but onto at most two rows, and the
				// second row is not checked against the width.
				toPrint = ellipsizeTextWrapWords(toPrint.substring(0, ind));
				break;
			}

		}

		// Dibujamos el texto en el bitmap
		canvas.drawText(toPrint, canvas.getWidth() / 2, position2,
				textPaint);

		// Si hay que dividirlo en mas filas , lo hacemos
		if (toPrint.length() < categoryName.length()) {

			toPrint = categoryName.substring(toPrint.length()).trim();

			// Dibujamos el texto en el bitmap
			canvas.drawText(toPrint, canvas.getWidth() / 2, position3,
					textPaint);

		}

		// Ahora nos encargamos de la distancia al punto
		// Definimos las configuraciones del textpaint
		textPaint.setColor(getResources().getColor(R.color.title_row));
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
				getResources().getDisplayMetrics()));

		double distance = QuadedorLocationManager.getInstance().calculateDistanceToCurrentLocation(poi.getLatitude(),
				poi.getLongitude());

		// Convertimos en un formato mas entendible
		if (distance >= 1000) {
			toPrint = "";
		}
		else {

			if (distance >= 100) {
				toPrint = (int) distance + "";
			}
			else {
				// String.format uses the default locale, so the decimal separator may be a comma.
				toPrint = String.format("%.2f", distance);
			}

			toPrint += " km";
		}

		// Dibujamos el texto en el bitmap
		canvas.drawText(toPrint, canvas.getWidth() / 2, position4,
				textPaint);

		// Creamos el marker
		MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(poi.getLatitude(), poi.getLongitude()));

		// Establecemos como icono el balloon dibujado
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mutableBitmap));

		// Especificamos el PointOfInterestId
		markerOptions.title(poi.getId() + "");

		// Añadimos el Marker
		getMap().addMarker(markerOptions);
	}

	/**
	 * Returns text up to, but not including, the last space; "Plaza Mayor de" gives "Plaza Mayor".
	 * Text that contains no space is returned whole.
	 */
	protected String ellipsizeTextWrapWords (String text) {

		int lastIndexOf = text.length() -1;
		while (lastIndexOf >= 0 && text.charAt(lastIndexOf) != ' ') {
			lastIndexOf--;
		}
		if (lastIndexOf < 0) {
			return text;
		}

		return text.substring(0, lastIndexOf);
	}

	public void centerMapMarker (LatLng coordinate) {
		// Centramos el mapa en este punto , teniendo en cuenta que deberá de estar visible en el punto intermedio del
		// popup
		GoogleMap googleMap = getMap();

		// Incrementaremos el latitude de las coordenadas a centrar para que se muestre encima del popup
		double latitude = coordinate.latitude + 0.002;

		// Finalmente creamos las coordenadas finales a mostrar
		LatLng finalCoordinate = new LatLng(latitude, coordinate.longitude);

		// Las mostramos con el zoom de 15
		googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().target(finalCoordinate)
				.zoom(15).build()));
	}

	public void centerCoordinatesOnMap (LatLng coordinate, boolean animation) {
		// Centramos el mapa en este punto , teniendo en cuenta que deberá de estar visible en el punto intermedio del
		// popup
		GoogleMap googleMap = getMap();

		// Cogemos el projection
		Projection projection = googleMap.getProjection();

		// Detectamos cuales son las coordenadas centrales
		LatLngBounds latLngBounds = projection.getVisibleRegion().latLngBounds;

		// Incrementaremos el latitude de las coordenadas a centrar para que se muestre en el punto medio
		double latitude = coordinate.latitude + (latLngBounds.northeast.latitude - latLngBounds.southwest.latitude) / 10;

		// Finalmente creamos las coordenadas finales a mostrar
		LatLng finalCoordinate = new LatLng(latitude, coordinate.longitude);

		// Cogemos el zoom actual
		float actualZoom = googleMap.getCameraPosition().zoom;

		// Las mostramos con el zoom actual
		googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().target(
				finalCoordinate).zoom(actualZoom).build()), null);
	}

	public void centerCoordinatesListOnMap (ArrayList<LatLng> coordinates) {

		GoogleMap googleMap = getMap();

		// An empty list leaves the camera untouched, as does a list whose every point is 0,0.
		if (coordinates.size() != 0) {

			// Cogemos el padding
			float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().
					getDisplayMetrics());

			double minLatitude = Double.MAX_VALUE;
			double maxLatitude = -Double.MAX_VALUE;
			double minLongitude = Double.MAX_VALUE;
			double maxLongitude = -Double.MAX_VALUE;

			// Detectamos las coordinadas mas extremas latitude y longitude
			for (LatLng coordinate : coordinates) {

				// Si salen las coordenadas 0,0 las dejamos de lado
				if (coordinate.latitude != 0 || coordinate.longitude != 0) {

					minLatitude = Math.min(coordinate.latitude, minLatitude);
					maxLatitude = Math.max(coordinate.latitude, maxLatitude);
					minLongitude = Math.min(coordinate.longitude, minLongitude);
					maxLongitude = Math.max(coordinate.longitude, maxLongitude);

				}

			}

			if (minLatitude > maxLatitude) {
				return;
			}

			//Finalmente creamos el bounds de las coordenadas
			// Creamos el latlang
			LatLng northeast = new LatLng(maxLatitude, maxLongitude);
			LatLng southwest = new LatLng(minLatitude, minLongitude);
			// newLatLngBounds with only a padding needs the map to have been laid out; calling it
			// before layout throws.
			LatLngBounds bounds = new LatLngBounds(southwest, northeast);

			// Centramos el mapa en las coordenadas dadas
			googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) padding));

		}

	}

	public void centerCoordinatesListOnMapWithMargins (ArrayList<LatLng> coordinates, float topProportion,
	                                                    float bottomProportion, boolean animated) {
		GoogleMap googleMap = getMap();

		// Cogemos el projection
		Projection projection = googleMap.getProjection();

		if (coordinates.size() != 0) {

			// Cogemos el padding
			float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().
					getDisplayMetrics());

			double minLatitude = Double.MAX_VALUE;
			double maxLatitude = -Double.MAX_VALUE;
			double minLongitude = Double.MAX_VALUE;
			double maxLongitude = -Double.MAX_VALUE;

			// Detectamos las coordinadas mas extremas latitude y longitude
			for (LatLng coordinate : coordinates) {

				// Si salen las coordenadas 0,0 las dejamos de lado
				if (coordinate.latitude != 0 || coordinate.longitude != 0) {

					minLatitude = Math.min(coordinate.latitude, minLatitude);
					maxLatitude = Math.max(coordinate.latitude, maxLatitude);
					minLongitude = Math.min(coordinate.longitude, minLongitude);
					maxLongitude = Math.max(coordinate.longitude, maxLongitude);

				}

			}

			// Comprobamos si se han quedado con los valores iniciales (se ha calificado con todo 0,0)
			if (minLatitude == Double.MAX_VALUE && maxLatitude == -Double.MAX_VALUE && minLongitude == Double.MAX_VALUE &&
					maxLongitude == -Double.MAX_VALUE) {

				// Obtenemos el punto de partida y establecemos una latitude y longitude dentro de los limites
				SharedPreferences sharedPreferences = activity.getSharedPreferences("TapCitiesPreferences", Context.MODE_PRIVATE);
				minLatitude = maxLatitude = sharedPreferences.getFloat("startingPointLatitude", 0);
				minLongitude = sharedPreferences.getFloat("startingPointLongitude", 0) - 0.00001;
				maxLongitude = sharedPreferences.getFloat("startingPointLongitude", 0) + 0.00001;

			}

			// Garantizamos una extensión mínima de 0.004 en latitud y 0.008 en longitud

			if ((maxLatitude - minLatitude) < 0.004) {

				double marginLatitude = 0.002 - (maxLatitude - minLatitude) / 2;
				maxLatitude += marginLatitude;
				minLatitude -= marginLatitude;

			}

			if ((maxLongitude - minLongitude) < 0.008) {

				double marginLongitude = 0.004 - (maxLongitude - minLongitude) / 2;
				maxLongitude += marginLongitude;
				minLongitude -= marginLongitude;

			}

			// Incrementamos el máximo latitude (norte) dependiendo de la proporción superior
			maxLatitude = (maxLatitude) + (maxLatitude - minLatitude) * topProportion;

			// Reducimos el mínimo latitude (sur) dependiendo de la proporción inferior
			minLatitude = (minLatitude) - (maxLatitude - minLatitude) * bottomProportion;

			//Finalmente creamos el bounds de las coordenadas
			// Creamos el latlang
			LatLng northeast = new LatLng(maxLatitude, maxLongitude);
			LatLng southwest = new LatLng(minLatitude, minLongitude);
			LatLngBounds bounds = new LatLngBounds(southwest, northeast);

			// Centramos el mapa en las coordenadas dadas
			if (animated) {
				googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) padding), 350, null);
			}
			else {
				googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) padding));
			}

		}
	}

	public void clickMarker (int position) {
		if (onMarkerClickListener != null) {
			if (onMarkerClickListener instanceof GoogleMapMarkerSelectorClickListener) {
				// position indexes setMarkers, which only holds markers that were actually placed,
				// so callers must pass a placed marker's index.
				onMarkerClickListener.onMarkerClick(setMarkers.get(position));
			}
			else if (onMarkerClickListener instanceof TabletGoogleMapMarkerSelectorClickListener) {
				Marker marker = setMarkers.get(position);
				// On the tablet listener, a click on a marker whose info window is already open is
				// ignored, so the selection is not toggled off.
				if (!marker.isInfoWindowShown()) {
					onMarkerClickListener.onMarkerClick(setMarkers.get(position));
				}
			}
		}
	}


	public void drawRoute(ArrayList<HashMap<String,Double>> routes, int fillColor) {

        ArrayList<LatLng> coords = new ArrayList<LatLng>(routes.size());

        for(HashMap<String,Double> position : routes) {
            // Each map must contain "latitude" and "longitude" keys; a missing key unboxes null
            // and throws.
            LatLng coord = new LatLng(position.get("latitude"), position.get("longitude"));
            coords.add(coord);
        }

        PolylineOptions polyline = new PolylineOptions().color(fillColor);

		polyline.addAll(coords);

        this.getMap().addPolyline(polyline);
	}

	private void drawLine (LatLng startPoint, LatLng endPoint, int borderColor) {
		// Creating a reference to the map object
		GoogleMap googleMap = getMap();

		// Drawing of line is done based on PolylineOptions
		PolylineOptions lineOption = new PolylineOptions().color(borderColor);

		// startPoint is passed as a parameter
		lineOption.add(startPoint);

		// endPoint is also passed as a parameter
		lineOption.add(endPoint);

		// Drawing polyline in the Google Map for the temporary route
		googleMap.addPolyline(lineOption);
	}

	public void restoreMapMarkers () {
		if (onMarkerClickListener instanceof GoogleMapMarkerSelectorClickListener) {
			((GoogleMapMarkerSelectorClickListener) onMarkerClickListener).restoreLastSelectedMarker();
		}
		else if (onMarkerClickListener instanceof TabletGoogleMapMarkerSelectorClickListener) {
			((TabletGoogleMapMarkerSelectorClickListener) onMarkerClickListener).restoreLastSelectedMarker();
		}
	}

	public GroundOverlay addGroundOverlay (double northEast_latitude, double northEast_longitude,
	                                       double southWest_latitude, double southWest_longitude, Bitmap bitmap) {
		LatLng northEast = new LatLng(northEast_latitude, northEast_longitude);
		LatLng southWest = new LatLng(southWest_latitude, southWest_longitude);
		LatLngBounds latLngBounds = new LatLngBounds(southWest, northEast);

		BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
		GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions().positionFromBounds(latLngBounds).image(bitmapDescriptor);

		return getMap().addGroundOverlay(groundOverlayOptions);
	}
}
