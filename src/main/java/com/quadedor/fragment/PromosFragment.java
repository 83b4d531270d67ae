/*
 * Shows the points of interest that carry a promotion as a vertical list of rows, or a panel
 * saying there are none. onCreate loads these points once and orders them with
 * orderPointsOfInterestByDistance. onCreateView builds the first screenful in one PromoAdderTask
 * and queues one more task for each remaining point; each task inserts its rows at the list
 * position it was given. Every row starts a ThumbLoaderTask, which shows the promo image from a
 * file in app storage and downloads and saves that file first when it is missing. The toolbar
 * hooks set a fixed title, a back button, no right button and portrait orientation.
 */
package com.quadedor.fragment;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadedor.R;
import com.quadedor.Quadedor;
import com.quadedor.data.PointOfInterest;
import com.quadedor.database.CityContentManager;
import com.quadedor.manager.StyleManager;
import com.quadedor.manager.StyleManager.TypefacesType;
import com.quadedor.network.URLManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * 
 * Fragment listing the points of interest that have a promo
 */
public class PromosFragment extends QuadedorFragment
{	
	//***********************************************************
	// Static members
	//***********************************************************
	public static final String		TAG = "PromosFragment";

	//***********************************************************
	// Members
	//***********************************************************
	private ArrayList<PointOfInterest> pointsOfInterest;

	//***********************************************************
	// Views
	//***********************************************************
	private LinearLayout		promosLayout;

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	protected void requestToolbarTitle() {
		setToolbarTitle(getResources().getString(R.string.promos), ANIMATION.NONE);
	}

	@Override
	protected void requestToolbarRightIcon() {
		setToolbarRightButton(null, null);
	}

	@Override
	protected void requestToolbarLeftIcon() {
		setToolbarLeftBackButton();
	}

	@Override
	protected void requestToolbarColor() {
		setToolbarDefaultColor();
	}

	/**
	 * Always use this method to build a PromosFragment
	 */
	public static PromosFragment newInstance() {
		return new PromosFragment();
	}
	//***********************************************************
	// Class methods
	//***********************************************************

	@Override
	protected void requestRequestedOrientation() {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = activity;
		// Loaded once for each fragment instance; onCreateView reads this list and expects it to
		// be non-null.
		pointsOfInterest = CityContentManager.getPointsOfInterestWithPromo(context);
		pointsOfInterest = PointOfInterest.orderPointsOfInterestByDistance(pointsOfInterest);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.fragment_promos, container, false);

		if (view != null) {
			promosLayout = (LinearLayout) view.findViewById(R.id.relativeLayoutPromos);
			// An empty list shows the no-promos panel and builds no rows.
			if(pointsOfInterest.size()>0){
				// We add the padding not to mess up with the measures
				int promosLayoutPadding = (int)getResources().getDimension(R.dimen.top_bar_height);
				promosLayout.setPadding(0, promosLayoutPadding, 0, 0);

				// We check how many rows we can fit in the screen
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 98, metrics);
				// Example: at density 2 a row is 196 px, and a 1000 px tall container gives
				// 1000/196 = 5.1, rounded up to 6 rows. If the container has not been measured
				// yet, its height is 0 and so is rowsInAScreen; the size check below then never
				// matches and every point goes into the first batch.
				int rowsInAScreen = (int) Math.ceil((float)container.getMeasuredHeight()/rowHeight);

				// Then we add the first few promos
				ArrayList<PointOfInterest> firstPoints = new ArrayList<PointOfInterest>(rowsInAScreen);
				// Copies points from the head of the ordered list; the break stops once exactly
				// rowsInAScreen have been taken.
				for (PointOfInterest point : pointsOfInterest) {
					firstPoints.add(point);
					if(firstPoints.size() == rowsInAScreen)
						break;
				}
				(new PromoAdderTask(0, firstPoints)).execute();

				// And we add the rest asyncronously
				for (int i = firstPoints.size(); i < pointsOfInterest.size(); i++) {
					// Each remaining point gets its own task that carries its index in the ordered
					// list, so its row can be placed in list order even when tasks run out of
					// turn.
					ArrayList<PointOfInterest> pointOfInterestList = new ArrayList<PointOfInterest>();
					pointOfInterestList.add(pointsOfInterest.get(i));
					(new PromoAdderTask(i, pointOfInterestList)).execute();
				}
			}else{
				TextView textViewNoFavorites = (TextView) view.findViewById(R.id.textViewNoPromos);
				StyleManager.getInstance().setFont(TypefacesType.REGULAR, textViewNoFavorites);
				view.findViewById(R.id.relativeLayoutNoPromos).setVisibility(View.VISIBLE);
			}

		}

		return view;
	}

	/*************************************************
	 * createPromoListRow
	 *************************************************
	 *
	 * Builds the row showing the promo of a point of interest
	 */
	private View createPromoListRow(PointOfInterest pointOfInterest){

		// promosLayout is passed only so the row gets the right layout params; with attachToRoot
		// false, adding the row is left to PromoAdderTask.
		View row = getLayoutInflater(null).inflate(R.layout.row_promo, promosLayout, false);

		if (row != null) {

			ImageView photoImageView = (ImageView)row.findViewById(R.id.imageViewPhoto);
			TextView titleTextView = (TextView)row.findViewById(R.id.textViewTitle);
			TextView pointOfInterestNameTextView = (TextView)row.findViewById(R.id.textViewText);

			// We calculate the photo height to be 310/640 of the screen width
			// That way we'll know the exact height for the photo
			int height = (310 * getResources().getDisplayMetrics().widthPixels) / 640;
			// Worked number: on a 1080 px wide screen, 310*1080/640 = 523 px after integer
			// division. The photo gets this height before any image arrives.
			ViewGroup.LayoutParams photoImageViewLayoutParams = photoImageView.getLayoutParams();
			if(photoImageViewLayoutParams != null){
				photoImageViewLayoutParams.height = height;
				photoImageView.setLayoutParams(photoImageViewLayoutParams);
			}

			// We set the photo
			ArrayList<String> imagesNames = CityContentManager.getImagesByPointOfInterestId(String.valueOf(pointOfInterest.getId()), activity);
			String promoImageId = pointOfInterest.getPromoImage();
			// The image list is only checked for null; the file actually loaded is the one named
			// by getPromoImage().
			if(imagesNames!=null) {
				ThumbLoaderTask thumbLoaderTask = new ThumbLoaderTask(photoImageView);						
				thumbLoaderTask.execute(promoImageId);

			}
			// The id is kept as the row's tag so the click listener can read it from the view that
			// was clicked.
			row.setTag(String.valueOf(pointOfInterest.getId()));
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The row is not opened from a search or a keyword, so both
					// positionInSearchList and keywordId are passed as -1.
					activity.navigationFragment.showResource((String) v.getTag(), -1, -1, true, true);
				}
			});
			// The title is upper-cased using the device's default locale.
			titleTextView.setText(pointOfInterest.getPromoTitle().toUpperCase());
			StyleManager.getInstance().setFont(TypefacesType.REGULAR, titleTextView);
			pointOfInterestNameTextView.setText(pointOfInterest.getPromoText());
			StyleManager.getInstance().setFont(TypefacesType.LTStd, pointOfInterestNameTextView);
		}

		// We return the row
		return row;
	}

	//***********************************************************
	// Classes
	//***********************************************************
	/**
	 * Classes that will be used to load thumb of the promos asyncronously 
	 */
	private class ThumbLoaderTask extends AsyncTask<String, Void, Void> {

		/**
		 * Written by doInBackground on the background thread and read by onPostExecute on the main
		 * thread. It stays null when every load step fails, and the image view is then left as it
		 * was.
		 */
		private Bitmap bitmap;

		/**
		 * A weak reference keeps a pending download from holding on to the ImageView of a
		 * discarded row; onPostExecute skips the update if the view has been collected.
		 */
		private final WeakReference<ImageView> imageViewReference;

		public ThumbLoaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Void doInBackground(String... params) {
			try {

				// params[0] is the promo image id and is used as-is as the file name in
				// app-private storage, so a downloaded image is reused on later loads.
				File fileFullPath = activity.getFileStreamPath(params[0]);
				if(fileFullPath.exists()) {
					bitmap = BitmapFactory.decodeFile(fileFullPath.toString());
				} else {		

						float deviceDPI = getResources().getDisplayMetrics().density;
						String url = "";

						// Chooses the size segment passed to getImage2 from the display density:
						// 1.0 gives the first size, 1.5 the second, and 2.0 or more the third.
						if (deviceDPI < 1.5){ //ldpi and mdpi screens
							url = "420x234";	
						} else if (deviceDPI >= 1.5 && deviceDPI < 2){ // hdpi screens
							url = "561x313";
						} else { // xhdpi screens
							url = "625x349";
						}

						url = URLManager.getInstance().getImage2(url, params[0]);

						try {
							URL downloadPath= new URL(url);
							URLConnection conexion = downloadPath.openConnection();
							conexion.setConnectTimeout(12000);
							conexion.connect();

							// download the file 
							InputStream input = new BufferedInputStream(conexion.getInputStream());
							// MODE_PRIVATE creates or overwrites the file under the same name that
							// getFileStreamPath checked above.
							OutputStream output = activity.openFileOutput(params[0], Context.MODE_PRIVATE);

							byte data[] = new byte[1024];
							int count;

							// Copies in 1 KB chunks until read returns -1 at the end of the
							// stream.
							while ((count = input.read(data)) != -1) {	
								output.write(data, 0, count);
							}

							output.flush();
							output.close();
							input.close();

							// Decoding from the saved file, not from the stream, lets the same
							// file serve the next load.
							fileFullPath = activity.getFileStreamPath(params[0]);
							if(fileFullPath.exists()) {
								bitmap = BitmapFactory.decodeFile(fileFullPath.toString());
							}

						} catch (Exception e) {			
							// Drop the partial file and decode the image straight from the network
							if(fileFullPath.exists()) {
								// Any exception in the download path ends up here. Deleting the
								// file keeps a partly written copy from passing the exists() check
								// on a later load.
								fileFullPath.delete();
							}

							URL downloadPath= new URL(url);			
							URLConnection conexion = downloadPath.openConnection();
							InputStream input = conexion.getInputStream();
							bitmap = BitmapFactory.decodeStream(input);
						}
				}
			} catch (Exception e) {
				// Errors are only printed; bitmap stays null.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void voids) {
			try {
				if (bitmap != null) {
					final ImageView imageView = imageViewReference.get();
					if (imageView != null) {
						// CENTER_CROP fills the fixed photo height set in createPromoListRow and
						// crops whatever overflows it.
						imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						imageView.setImageBitmap(bitmap);
					}
				}
			} catch (Exception e) {					
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds the rows for its points to promosLayout, starting at index. doInBackground does no
	 * work, so the task only moves row building to a later main-thread callback, and onCreateView
	 * can return before all rows exist.
	 */
	private class PromoAdderTask extends AsyncTask<Void, Void, Void>{
		private int index;
		/**
		 * Hides the fragment's field of the same name: inside this task it holds only this task's
		 * own points.
		 */
		private ArrayList<PointOfInterest> pointsOfInterest;
		private ArrayList<View> views;
		public PromoAdderTask(int index, ArrayList<PointOfInterest> pointsOfInterest) {
			super();
			this.index = index;
			this.pointsOfInterest=pointsOfInterest;
			views = new ArrayList<View>();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A screen left meanwhile has no resources to build its rows with.
			if (!isAdded()) {
				return;
			}
			for (PointOfInterest pointOfInterest : pointsOfInterest) {
				// Rows are inflated here, on the main thread, as views and their thumb tasks need.
				views.add(createPromoListRow(pointOfInterest));
			}
			for (int i = 0; i < views.size(); i++) {
				// Example: if the task for index 8 runs while only 6 rows exist, 6 < 8, so its row
				// is appended at position 6. When the task for index 6 runs later with 7 rows, 7
				// >= 6, so its row is inserted at 6, ahead of the other, which puts the list back
				// in order.
				if(promosLayout.getChildCount()<index+i){
					promosLayout.addView(views.get(i));
				}else{
					promosLayout.addView(views.get(i), index+i);
				}
			}

			if(promosLayout.getChildCount() == pointsOfInterest.size()){
				// Appends the background logo as the last child, full width, with 8 dp of bottom
				// padding.
				ImageView logoImageView = new ImageView(activity);
				int logoHeight = (int) getResources().getDimension(R.dimen.logo_height);
				logoImageView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, logoHeight));
				logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
				// The logo is hidden when showQuadedorLogo() returns true.
				if(Quadedor.showQuadedorLogo()) logoImageView.setVisibility(View.GONE);
				logoImageView.setScaleType(ImageView.ScaleType.CENTER);
				logoImageView.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
				promosLayout.addView(logoImageView);
			}
		}
		
	}


}
