/*
 * Shows one event's details in a tablet fragment and records how long the page was viewed.
 * newInstance puts the event and its list position into the arguments, and onCreate reads them
 * back. onCreateView then inflates the layout, sizes the photo, fills the text and link rows
 * through setEventData and addLinkView, and starts PhotoLoaderTask to fetch the photo off the UI
 * thread. startVisitTime and finishVisitTime bracket a viewing, and the close button also calls
 * finishVisitTime. A viewing of twenty minutes or less is sent as a JSON action through
 * storeVisitAction. The activity field set in onAttach is used for preferences, lookups, thread
 * hand-off and navigation.
 */
package com.quadedor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadedor.data.Event;
import com.quadedor.data.PointOfInterest;
import com.quadedor.database.CityContentManager;
import com.quadedor.fragment.EventFragment;
import com.quadedor.manager.StyleManager;
import com.quadedor.manager.QuadedorLocationManager;
import com.quadedor.util.ActionSender;
import com.quadedor.util.views.BrotheredScrollView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabletEventFragment extends EventFragment {

	/**
	 * Event shown by this page, read from the arguments in onCreate; every text, link row and
	 * photo URL on the page comes from it.
	 */
	protected Event event;
	public Activity activity;
	protected RelativeLayout mainLayout;
	private ImageView photoImageView;
	/**
	 * Position of the event in its list, or -1 when the arguments carry none; storeVisitAction
	 * leaves out the position detail for -1.
	 */
	private int positionInList;
	/**
	 * Holds the start timestamp in milliseconds while a visit runs, then briefly the duration in
	 * seconds inside finishVisitTime, and 0 when no visit is running.
	 */
	private long visitTime;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Kept so later calls (preferences, database lookups, runOnUiThread, navigation) have
			// a context; onDetach clears it again.
			this.activity = activity;

		} catch (ClassCastException e) {
			Log.e("Fragment Activity",
					"El Activity debe implementar la interfaz FragmentIterationListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.activity = null;
	}

	/**
	 * Stores the event and list position under the same keys that onCreate reads back, so both are
	 * restored when the framework re-creates the fragment from its arguments.
	 */
	public static TabletEventFragment newInstance(Event event, int position) {
		final TabletEventFragment f = new TabletEventFragment();
		final Bundle args = new Bundle(2);
		args.putSerializable("event", event);
		args.putInt("positionInList", position);
		f.setArguments(args);
		return f;
	}

	public void startVisitTime() {
		// Only arms when no visit is running, so repeated calls keep the first start time.
		if (visitTime == 0)
			visitTime = Calendar.getInstance().getTimeInMillis();
	}

	public void finishVisitTime() {
		if (visitTime > 0) {
			// Elapsed milliseconds become whole seconds rounded up; for example, 90500 ms gives
			// 90.5 and then 91.
			visitTime = (long) Math.ceil((Calendar.getInstance()
					.getTimeInMillis() - visitTime) / 1000f);

			// 20 * 60 = 1200 seconds, and longer visits are dropped. storeVisitAction reads
			// visitTime as this duration, so it has to run before the reset below.
			if (visitTime <= 20 * 60)
				storeVisitAction();

			visitTime = 0;
		}
	}

	/**
	 * Inicializa el fragmento.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared so startVisitTime can arm for this instance.
		visitTime = 0;
		// Se recogen los datos de los argumentos del fragmento
		final Bundle b = getArguments();
		if (b != null) {
			event = (Event) b.getSerializable("event");
			// Falls back to -1 when the key is missing.
			positionInList = b.getInt("positionInList", -1);
		}
	}

	/**
	 * Método de Android que crea el fragmento, sacando la referencia de los
	 * layouts de la arquitectura del view
	 * 
	 * @return RelativeLayout con la información completa.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Se refiere el contenedor principal
		mainLayout = (RelativeLayout) inflater.inflate(
				R.layout.fragment_event, container, false);
		if (mainLayout != null) {

			// Se refieren los layouts
			photoImageView = (ImageView) mainLayout
					.findViewById(R.id.imageViewPhoto);
			ImageButton closeButton = (ImageButton) mainLayout
					.findViewById(R.id.imageButtonClose);

			// Aplicar tamaño a la imagen
			ViewGroup.LayoutParams imageViewLayoutParams = photoImageView
					.getLayoutParams();
			// The photo takes half the screen width minus a dp gutter (66 dp on large layouts, 75
			// dp otherwise), and its height keeps the ratio of event_photo_height to
			// event_photo_width. For example, a 1280 px wide screen at density 1 on a large layout
			// gives 640 - 66 = 574 px of width.
			if (imageViewLayoutParams != null) {
				float typedValue;
				if (getResources().getString(R.string.screen_size).equals(
						"large"))
					typedValue = getResources().getDisplayMetrics().widthPixels
							/ 2
							- TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP,
									66,
									getResources().getDisplayMetrics());
				else
					typedValue = getResources().getDisplayMetrics().widthPixels
							/ 2
							- TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP,
									75,
									getResources().getDisplayMetrics());
				imageViewLayoutParams.width = (int) typedValue;
				imageViewLayoutParams
						.height = (int) (getResources()
						.getDimension(R.dimen.event_photo_height)
								* typedValue / getResources().getDimension(
								R.dimen.event_photo_width));
				photoImageView.setLayoutParams(imageViewLayoutParams);
			}

			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Ends the visit timing before navigating back, so the visit is stored while
					// the activity reference is still set.
					finishVisitTime();
					// Close the event's page, back to the agenda's list
					((MainActivity) activity).navigationFragment.onBackPressed();
				}
			});

			// Se asignan los datos
			setEventData();
			// Iniciar hilo para descargar la imagen remota
			new PhotoLoaderTask().execute();

			// Evitar que se mueva un scrollview y dejar ambos lados
			// sincronizados (para el modelo grande)
			if (getResources().getString(R.string.screen_size).equals("large")) {
				BrotheredScrollView leftScrollView = (BrotheredScrollView) mainLayout
						.findViewById(R.id.scrollViewLeft);
				BrotheredScrollView rightScrollView = (BrotheredScrollView) mainLayout
						.findViewById(R.id.scrollViewRight);
				leftScrollView.setBrotherScrollView(rightScrollView);
				rightScrollView.setBrotherScrollView(leftScrollView);
			}
		}

		return mainLayout;
	}

	/**
	 * Método encargado de llenar la data recibida por el bundle.
	 */
	protected void setEventData() {

		// Se referencian los layouts
		LinearLayout buttonsLayout = (LinearLayout) mainLayout
				.findViewById(R.id.linearLayoutButtons);
		ImageView logoImageView = (ImageView) mainLayout
				.findViewById(R.id.imageViewLogo);
		TextView nameTextView = (TextView) mainLayout
				.findViewById(R.id.textViewName);
		TextView categoryTextView = (TextView) mainLayout
				.findViewById(R.id.textViewCategoryName);
		TextView dateStartTextView = (TextView) mainLayout
				.findViewById(R.id.textViewDistance);

		TextView descriptionTextView = (TextView) mainLayout
				.findViewById(R.id.textViewDescription);

		// Se aplican sus estilos
		StyleManager.getInstance().setFont(
				StyleManager.TypefacesType.REGULAR, nameTextView);
		
		// The name is shown upper-cased. The posted runnable runs after layout, when the line
		// count of the text view is known.
		nameTextView.setText(event.getName().toUpperCase());
		nameTextView.post(new Runnable() {
			@Override
			public void run() {
				TextView nameTextView = (TextView) mainLayout
						.findViewById(R.id.textViewName);
				// A name that wraps to two or more lines gets a 60 dp right margin.
				if (nameTextView.getLineCount() > 1) {
					RelativeLayout.LayoutParams nameTextViewLayoutParams = (RelativeLayout.LayoutParams) nameTextView
							.getLayoutParams();
					if (nameTextViewLayoutParams != null) {
						nameTextViewLayoutParams.rightMargin = (int) TypedValue
								.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
										60, getResources().getDisplayMetrics());
						nameTextView
								.setLayoutParams(nameTextViewLayoutParams);
					}
				}
			}
		});
		
		StyleManager.getInstance().setFont(
				StyleManager.TypefacesType.LTStd, categoryTextView);
		categoryTextView.setText(event.getCategoryName());
		try {
			SimpleDateFormat dateFormatReceived = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// The start value has to match yyyy-MM-dd HH:mm:ss, and only the time is shown; a
			// value ending in 18:30:00 becomes "18:30 h". A value that does not parse is printed
			// and the text view keeps its inflated text and font.
			Date date = dateFormatReceived.parse(event.getDateStart());

			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
			StyleManager.getInstance().setFont(
					StyleManager.TypefacesType.REGULAR, dateStartTextView);
			dateStartTextView.setText(dateFormat.format(date) + " h");
		} catch (Exception e) {
			e.printStackTrace();
		}

		dateStartTextView.setPadding(0, (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
						.getDisplayMetrics()), 0, 0);
		descriptionTextView
				.setMovementMethod(LinkMovementMethod
						.getInstance());
		descriptionTextView.setText(event.getDescription());
		StyleManager.getInstance().setFont(
				StyleManager.TypefacesType.LTStd, descriptionTextView);

		// Se agrega el punto de interés del evento
		PointOfInterest pointOfInterest = CityContentManager
				.getPointOfInterestById(event.getPointOfInterestId(), activity);
		// The point-of-interest row is always added, even when the lookup returns null; in that
		// case its title stays as inflated.
		RelativeLayout interestPointButton = (RelativeLayout) getLayoutInflater(
				null).inflate(R.layout.row_list_point_of_interest,
				(ViewGroup) buttonsLayout, false);
		if (interestPointButton != null) {

			interestPointButton
					.setBackgroundDrawable(this
							.getResources()
							.getDrawable(
									R.drawable.row_point_of_interest_unique_states));
			interestPointButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				}
			});

			ImageView iconImageView = (ImageView) interestPointButton
					.findViewById(R.id.imageViewIconRow);
			TextView nameTextView2 = (TextView) interestPointButton
					.findViewById(R.id.textViewTitleLink);

			iconImageView.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_event_poi));
			int pixels = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
							.getDisplayMetrics());
			iconImageView.setPadding(pixels, 0, pixels, 0);

			StyleManager.getInstance().setFont(
					StyleManager.TypefacesType.LTStd, nameTextView2);
			if (pointOfInterest != null)
				nameTextView2.setText(pointOfInterest.getName());

			buttonsLayout.addView(interestPointButton);
		}

		String action;
		String intentUri;
		// An address row is added only when the point exists and neither coordinate is exactly 0.
		// Its empty URI is not used, because the address click builds its own maps URL.
		if (pointOfInterest != null && pointOfInterest.getLatitude() != 0.0f
				&& pointOfInterest.getLongitude() != 0.0f) {
			action = android.content.Intent.ACTION_VIEW;
			intentUri = "";
			addLinkView(buttonsLayout, "address", pointOfInterest.getAddress(), action,
					intentUri);
		}

		// Each optional contact row is skipped when its value is empty or the literal text "null".
		if (!event.getMail().equals("") && !event.getMail().equals("null")) {
			action = android.content.Intent.ACTION_VIEW;
			intentUri = getString(R.string.quadedor_email, event.getMail(),
					getString(R.string.app_name));
			addLinkView(buttonsLayout, "email", event.getMail(), action, intentUri);
		}

		if (!event.getWeb().equals("") && !event.getWeb().equals("null")) {
			action = android.content.Intent.ACTION_VIEW;
			intentUri = "http://" + event.getWeb();
			addLinkView(buttonsLayout, "website", getResources().getString(
					R.string.visit_website), action, intentUri);
		}

		if (!event.getFacebook().equals("")
				&& !event.getFacebook().equals("null")) {
			action = android.content.Intent.ACTION_VIEW;
			intentUri = "https://" + event.getFacebook();
			addLinkView(buttonsLayout, "facebook", getResources().getString(
					R.string.visit_facebook), action, intentUri);
		}

		if (!event.getTwitter().equals("")
				&& !event.getTwitter().equals("null")) {
			action = android.content.Intent.ACTION_VIEW;
			intentUri = "https://" + event.getTwitter();
			addLinkView(buttonsLayout, "twitter", getResources().getString(
					R.string.visit_twitter), action, intentUri);
		}

		// Ocultar el logo si no se encuentra en el rango de las medidas
		// estándares
		int specWidth = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT,
				View.MeasureSpec.UNSPECIFIED);
		int specHeight = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT,
				View.MeasureSpec.UNSPECIFIED);
		// Measured with unspecified specs to get the logo's natural height. Below 115 dp the logo
		// is made invisible, which still keeps its space in the layout.
		logoImageView.measure(specWidth, specHeight);
		if (logoImageView.getMeasuredHeight() < TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 115,
				getResources().getDisplayMetrics())) {
			logoImageView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Método que inicializa por cada medio de los links un RelativeLayout y lo
	 * ingresa en el padre
	 * 
	 * @param parentLayout
	 *            LinearLAyout padre que contendrá todos los links
	 * @param iconName
	 *            Nombre del icono del link (necesario para saber cual icono es)
	 * @param text
	 *            Texto del link
	 * @param intentAction
	 *            Acción del intent del botón
	 * @param intentUri
	 *            URI del intent del botón
	 */
	protected void addLinkView(LinearLayout parentLayout, String iconName,
			String text, final String intentAction, final String intentUri) {
		final RelativeLayout linkButton = (RelativeLayout) getLayoutInflater(
				null).inflate(R.layout.row_list_point_of_interest,
				(ViewGroup) parentLayout, false);
		if (linkButton != null) {
			// The address row asks for confirmation and then opens a route from the current
			// location to the point. With no known location, the hosting ContentActivity shows its
			// location request dialog instead.
			if (iconName.equals("address")) {
				linkButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Location currentUserLocation = QuadedorLocationManager
								.getInstance().getCurrentLocation();
						if (currentUserLocation != null) {
							PointOfInterest pointOfInterest = CityContentManager
									.getPointOfInterestById(
											event.getPointOfInterestId(),
											activity);
							// saddr is the user's position and daddr is the point of interest,
							// each given as latitude,longitude.
							final String addressIntentUri = "http://maps.google.com/maps?saddr="
									+ currentUserLocation.getLatitude()
									+ ","
									+ currentUserLocation.getLongitude()
									+ "&daddr="
									+ pointOfInterest.getLatitude()
									+ ","
									+ pointOfInterest.getLongitude();
							AlertDialog.Builder builder = new AlertDialog.Builder(
									activity);
							builder.setMessage(getResources().getString(
									R.string.ask_show_route)).setNegativeButton(
									getResources().getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
							builder.setPositiveButton(
									getResources().getString(
											R.string.go_ahead),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
											Intent intent = new Intent(
													intentAction,
													Uri.parse(addressIntentUri));
											startActivity(intent);
										}
									});
							builder.show();
						} else {
							((ContentActivity) activity)
									.showRequestLocationDialog();
						}
					}
				});
			} else {
				// Phone, email and any other row with a non-empty action start that action on the
				// given URI. Other rows with an empty action get no click listener.
				if (iconName.equals("phone")) {
					linkButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// Iniciar un intent
							Intent intent = new Intent(intentAction,
									Uri.parse(intentUri));
							startActivity(intent);
						}
					});
				} else if (iconName.equals("email")) {
					linkButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// Iniciar un intent
							Intent intent = new Intent(intentAction,
									Uri.parse(intentUri));
							startActivity(intent);
						}
					});
				} else {
					if (intentAction.length() > 0) {
						linkButton.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// Iniciar un intent
								Intent intent = new Intent(intentAction,
										Uri.parse(intentUri));
								startActivity(intent);
							}
						});
					}
				}
			}

			ImageView iconImageView = (ImageView) linkButton
					.findViewById(R.id.imageViewIconRow);
			TextView nameTextView = (TextView) linkButton
					.findViewById(R.id.textViewTitleLink);

			// Se obtiene el drawable por medio de su nombre, este no podría ser
			// nulo
			int fileId = getResources().getIdentifier("icon_" + iconName,
					"drawable", activity.getPackageName());
			Drawable iconImage = getResources().getDrawable(fileId);

			iconImageView.setImageDrawable(iconImage);

			StyleManager.getInstance().setFont(
					StyleManager.TypefacesType.LTStd, nameTextView);
			nameTextView.setText(text);

			parentLayout.addView(linkButton);
		}
	}

	/**
	 * Scrolls both columns of the page to their top.
	 */
	@Override
	public void scrollListUp() {
		((BrotheredScrollView) mainLayout.findViewById(R.id.scrollViewLeft)).smoothScrollTo(0, 0);
		((BrotheredScrollView) mainLayout.findViewById(R.id.scrollViewRight)).smoothScrollTo(0, 0);
	}

	/**
	 * Guarda la acción de visita en el contenido si la visita no ha superado
	 * los 20 minutos
	 */
	private void storeVisitAction() {
		try {
			// Builds a one-element JSON array whose object holds latitude, longitude, a timestamp
			// formatted with ActionSender.DATE_FORMAT, the fixed type code 10 and a details object
			// keyed by numeric strings.
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObject = new JSONObject();

			// User id comes from the app preferences, and is 0 when nothing is stored.
			int userId = activity.getSharedPreferences(
					getResources().getString(R.string.app_preferences),
					Context.MODE_PRIVATE).getInt("userId", 0);
			Location currentLocation = QuadedorLocationManager.getInstance()
					.getCurrentLocation();
			String date = ActionSender.DATE_FORMAT.format(Calendar
					.getInstance().getTime());

			jsonObject.put("latitude", currentLocation.getLatitude());
			jsonObject.put("longitude", currentLocation.getLongitude());
			jsonObject.put("date_add", date);
			jsonObject.put("type", 10);

			JSONObject detailsObject = new JSONObject();
			// The position detail is left out when the fragment has no list position.
			if (positionInList != -1)
				detailsObject.put("25", String.valueOf(positionInList));
			// At this point visitTime is the duration in seconds set by finishVisitTime.
			detailsObject.put("26", String.valueOf(visitTime));
			detailsObject.put("27", String.valueOf(event.getId()));
			detailsObject.put("28", event.getCategoryId());

			jsonObject.put("details", detailsObject);

			jsonArray.put(jsonObject);

			new ActionSender(activity).storeAction(userId,
					jsonArray.toString());
		} catch (Exception e) {
			// Any exception is printed, and the action is not sent.
			e.printStackTrace();
		}
	}

	/**
	 * Hilo usado para descargar la imagen y asignarla en el hilo de la
	 * interfaz
	 */
	private class PhotoLoaderTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Se descarga la imagen
				final URL url = new URL(event.getPhoto());
				URLConnection urlConnection = url.openConnection();
				InputStream inputStream = urlConnection.getInputStream();
				final Bitmap photo = BitmapFactory.decodeStream(inputStream);
				if (photo != null) {
					// Views may only be changed on the UI thread, so the bitmap is handed over
					// with runOnUiThread and shown center-cropped.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// Se asigna la imagen
								photoImageView.setImageBitmap(photo);
								photoImageView
										.setScaleType(ScaleType.CENTER_CROP);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}
}
