package com.quadedor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.quadedor.data.Category;
import com.quadedor.data.PointOfInterest;
import com.quadedor.database.CityContentManager;
import com.quadedor.manager.StyleManager;
import com.quadedor.manager.QuadedorLocationManager;
import com.quadedor.network.URLManager;
import com.quadedor.util.listeners.TabletGoogleMapMarkerSelectorClickListener;
import com.quadedor.util.views.SelectorHorizontalScrollView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class TabletPromosFragment extends Fragment {
	// MainActivity in which the fragment is embedded
	public Activity activity;

	// Main layout of the fragment
	private RelativeLayout mainLayout;

	// Code used to know which AsyncTask is now adding cells to the gallery. 
	// This is used to avoid overlapping cells when the user selects a different
	// category before all of the previous cells were added.
	private volatile int listFillerCode;

	// Index of the selected category
	private int selectedCategoryIndex;

	// Index of the selected Point of Interest's cell
	private int selectedPointOfInterestIndex;

	// Categories that have promo points of interest on them
	private ArrayList<Category> categories;

	// Points of interest found with the user's filtering options
	protected ArrayList<PointOfInterest> pointsOfInterest;

	// Fragment used to display the map
	protected GoogleMapFragment googleMapFragment;

	// Thumbnails assigned to each points of interest, kept in memory
	private ArrayList<Bitmap> thumbs;

	// Layout on top of the screen that displays the options of subcategories
	private RelativeLayout subcategoryLayout;

	// TextView that displays the option the user has selected
	private TextView activeSubcategoryTextView;

	// "V" image that indicates the user it can touch the subcategories TextView to
	// display a drop down menu with options
	private ImageView subcategoryArrowImageView;

	// View that shows the different subcategories the user can choose to filter
	// the points of interest list
	private ScrollView subcategoriesScrollView;

	// View that contains the map
	private FrameLayout mapFragmentLayout;

	// View that contains the ViewPager with the points of interest details
	protected FrameLayout viewPagerLayout;

	// Container layout of each Point of Interest view
	private LinearLayout pointsOfInterestLayout;

	// Image Gallery with each of the Filtered Points of Interest.
	private SelectorHorizontalScrollView pointsOfInterestScrollView;

	// Container ViewPager of each Point of Interest detailed information
	private ViewPager viewPager;

	// Methods called automatically when the Fragment is attached and detached
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.activity = activity;
		} catch (ClassCastException e) {
			Log.e("Fragment Activity", "El Activity debe implementar la interfaz FragmentIterationListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listFillerCode++;
		activity = null;
	}

	// Static method used to create a new TabletPromosFragment.
	public static TabletPromosFragment newInstance() {
		return new TabletPromosFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		listFillerCode = 0;
		selectedCategoryIndex = -1;
		selectedPointOfInterestIndex = -1;
		
		getCategories();
		pointsOfInterest = new ArrayList<PointOfInterest>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the shared favorites layout; the no-results text inside it is swapped for the
		// promos message further down when there are no promo categories.
		mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_favorites, container, false);

		if (mainLayout != null) {
			View blackLayout = (View) mainLayout.findViewById(R.id.frameLayoutBlack);
			mapFragmentLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayoutMapFavorites);
			viewPagerLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayoutViewPager);
			subcategoryLayout = (RelativeLayout) mainLayout.findViewById(R.id.relativeLayoutSubcategory);
			activeSubcategoryTextView = (TextView) mainLayout.findViewById(R.id.textViewActiveSubcategory);
			subcategoryArrowImageView = (ImageView) mainLayout.findViewById(R.id.imageViewSubcategoryArrow);
			subcategoriesScrollView = (ScrollView) mainLayout.findViewById(R.id.scrollViewSubcategories);
			pointsOfInterestScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewPointsOfInterest);
			pointsOfInterestLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutPointsOfInterest);
			
			// Runs after the first layout pass, which comes after the map fragment added below has
			// been committed, so googleMapFragment is set by then. Clicking the subcategory row at
			// child index 0 selects "All" on start-up. Sound effects are turned off around
			// performClick so this selection makes no click sound.
			mapFragmentLayout.post(new Runnable() {
				@Override
				public void run() {
					googleMapFragment.setOnMarkerClickListener(new TabletGoogleMapMarkerSelectorClickListener((MainActivity) activity, googleMapFragment));
					googleMapFragment.setInfoWindowAdapter(getLayoutInflater(null));
					LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategories);
					
					View childView = subcategoriesLayout.getChildAt(0);
					if (childView != null) {
						childView.setSoundEffectsEnabled(false);
						childView.performClick();
						childView.setSoundEffectsEnabled(true);
					}
				}
			});

			subcategoryLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (subcategoriesScrollView.getVisibility() == View.VISIBLE)
						hideSubcategories(null);
					else
						showSubcategories();
				}
			});

			StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, activeSubcategoryTextView);

			// A zero-duration 0-to-0 alpha animation with fillAfter makes the black overlay fully
			// transparent from the start. showViewPager and hideViewPager later fade it between 0
			// and 0.9.
			AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 0f);
			alphaAnimation.setDuration(0);
			alphaAnimation.setFillAfter(true);
			blackLayout.startAnimation(alphaAnimation);

			pointsOfInterestScrollView.setMainActivity((MainActivity) activity);

			// Must run before the Runnable posted above, because that Runnable clicks a row this
			// method adds.
			fillCategoriesList();

			googleMapFragment = GoogleMapFragment.newInstance(true);
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.add(mapFragmentLayout.getId(), googleMapFragment);
			fragmentTransaction.commit();

			if (categories.size() == 0) {
				// If there are no promos to be shown we change the message from the TextView showed by default
				// and display it.
				TextView noFavoritesTextView = (TextView) mainLayout.findViewById(R.id.textViewNoFavorites);

				noFavoritesTextView.setText(getResources().getString(R.string.no_promos));
				StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, noFavoritesTextView);

				mainLayout.findViewById(R.id.relativeLayoutNoFavorites).setVisibility(View.VISIBLE);
			}
		}

		return mainLayout;
	}

	// Recycles the thumbs used to illustrate each item of the gallery, so the ocuppied memory is released.
	@Override
	public void onDestroy() {
		// The bitmaps are owned by this fragment through thumbs and are recycled here, so they
		// must not be used after onDestroy.
		if (thumbs != null) {
			for (Bitmap thumb : thumbs) {
				if (thumb != null)
					thumb.recycle();
			}
			thumbs.clear();
		}

		super.onDestroy();
	}

	// Get all the promo categories from the data base
	private void getCategories() {
		// Runs from onCreate, so activity is already set by onAttach. Only top-level categories
		// (parent id "0") are kept as candidates.
		categories = CityContentManager.getCategoriesByParentId("0", activity);

		ArrayList<Integer> categoriesIdsForAdding = new ArrayList<Integer>();

		// Get all points of interest with promos
		ArrayList<PointOfInterest> pointsOfInterest = CityContentManager.getPointsOfInterestWithPromo(activity);	
		// Each promo point of interest is mapped to its top-level category. Only one parent step
		// is taken, so a category two levels deep maps to its direct parent, not to the root.
		for (PointOfInterest pointOfInterest : pointsOfInterest) {
			// Get main category from each points of interest

			Category category = CityContentManager.getCategoryById(String.valueOf(pointOfInterest.getCategoryId()), activity);
			if (category.getParentId() != 0)
				category = CityContentManager.getCategoryById(String.valueOf(category.getParentId()), activity);
			// contains() keeps each category id in the list once, however many promos share it.
			if (!categoriesIdsForAdding.contains(category.getId()))
				categoriesIdsForAdding.add(category.getId());
		}

		// Filter categories not to be added to the main list.
		for (int i = categories.size() - 1; i >= 0; i--) {
			if (!categoriesIdsForAdding.contains(categories.get(i).getId()))
				categories.remove(i);
		}
	}

	// Fill the categories list
	private void fillCategoriesList() {
		LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategories);

		View subcategoryRow;
		TextView subcategoryNameTextView;

		// Universal category added to the categories list by default
		subcategoryRow = (View) activity.getLayoutInflater().inflate(R.layout.row_subcategory, subcategoriesLayout, false);
		subcategoryNameTextView = (TextView) subcategoryRow.findViewById(R.id.textViewSubcategoryName);

		StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, subcategoryNameTextView);
		subcategoryNameTextView.setText(getResources().getString(R.string.all));

		subcategoryRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout parentLayout = (LinearLayout) v.getParent();
				int viewIndex = parentLayout.indexOfChild(v);
				selectCategory(viewIndex);
			}
		});
		subcategoriesLayout.addView(subcategoryRow);

		for (Category subcategory : categories) {
			subcategoryRow = (View) activity.getLayoutInflater().inflate(R.layout.row_subcategory, subcategoriesLayout,
					false);
			subcategoryNameTextView = (TextView) subcategoryRow.findViewById(R.id.textViewSubcategoryName);

			StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, subcategoryNameTextView);
			subcategoryNameTextView.setText(subcategory.getName());

			subcategoryRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LinearLayout parentLayout = (LinearLayout) v.getParent();
					int viewIndex = parentLayout.indexOfChild(v);
					selectCategory(viewIndex);
				}
			});
			subcategoriesLayout.addView(subcategoryRow);
		}
	}

	// Method that applies any necessary modifications to the UI and changes the data source related to the
	// selected category.
	private void selectCategory(int categoryIndex) {
		// Selecting the category that is already selected does nothing, so rows are not rebuilt
		// twice.
		if (selectedCategoryIndex != categoryIndex) {
			selectedPointOfInterestIndex = -1;
			if (viewPagerLayout.getVisibility() == View.VISIBLE)
				hideViewPager();

			// Old detail pages are dropped at once. The new ViewPager is only created after the
			// subcategory menu has finished hiding.
			viewPagerLayout.removeAllViews();
			scrollListLeft();

			selectedCategoryIndex = categoryIndex;
			// This work is deferred until the menu slide-up animation ends, or posted right away
			// if the menu is already hidden. The list, the map and the pager are therefore rebuilt
			// after the animation rather than during it.
			hideSubcategories(new Runnable() {
				@Override
				public void run() {
					hideSubcategoryRow(selectedCategoryIndex);

					// Fill the points of interest list
					filterPointsOfInterest(selectedCategoryIndex);

					viewPager = new ViewPager(activity);
					viewPager.setId(123454321);
					viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					// The adapter binds itself to viewPager in its constructor, so no reference to
					// it is kept here.
					new PagerAdapter(viewPager, 0);

					viewPagerLayout.addView(viewPager);
				}
			});

			if (selectedCategoryIndex == 0)
				activeSubcategoryTextView.setText(getResources().getString(R.string.filter_results));
			else
				activeSubcategoryTextView.setText(categories.get(categoryIndex - 1).getName());
		}
	}

	// Method that hides the selected category row from the list and shows the other rows
	private void hideSubcategoryRow(int textViewIndex) {
		LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategories);
		for (int i = 0; i < subcategoriesLayout.getChildCount(); i++) {
			View subcategoryRow = subcategoriesLayout.getChildAt(i);
			if (i == textViewIndex)
				subcategoryRow.setVisibility(View.GONE);
			else
				subcategoryRow.setVisibility(View.VISIBLE);
		}
	}

	// Method used to filter the points of interest based on the selected category
	private void filterPointsOfInterest(int childIndex) {
		// The list is cleared in place. The "All" branch below then replaces it with a new list
		// rather than filling it.
		if (pointsOfInterest != null)
			pointsOfInterest.clear();

		// Row index rule used here: child 0 is "All", and child k (k >= 1) is categories.get(k -
		// 1).
		if (childIndex == 0) {
			// If "All" option was selected we add to the pointsOfInterest ArrayList all of the promo points of interests
			pointsOfInterest = CityContentManager.getPointsOfInterestWithPromo(activity);
		} else {
			// If a particular category was selected we retrieve from the data base the promo point of interests of said category
			String categoryId = String.valueOf(categories.get(childIndex - 1).getId());
			// Promos filed under the main category come first, then those of each direct
			// subcategory. The whole list is then sorted by distance below.
			pointsOfInterest.addAll(CityContentManager.getPointsOfInterestWithPromoByCategoryId(categoryId, activity));

			// Aside from the main category, its subcategories for the point of interests are also added if it is the case.
			ArrayList<Category> subcategories = CityContentManager.getCategoriesByParentId(categoryId, activity);
			for (Category subcategory : subcategories) {
				String subcategoryId = String.valueOf(subcategory.getId());
				pointsOfInterest.addAll(CityContentManager.getPointsOfInterestWithPromoByCategoryId(subcategoryId, activity));
			}
		}

		// The sort must come before the gallery fill and the marker placement, because cell
		// numbers, marker indexes and pager positions all share this order.
		pointsOfInterest = PointOfInterest.orderPointsOfInterestByDistance(pointsOfInterest);

		// Once the points of interest list has been filtered, the gallery and the map get updated.
		fillPointsOfInterestList();
		googleMapFragment.setMapMarkers(pointsOfInterest);
		centerPointsOfInterestOnMap();
	}

	// Method that resets the points of interest gallery.
	public void fillPointsOfInterestList() {
		// Bitmaps from the previous fill are recycled before new ones load, so the thumbs of only
		// one category are kept in memory.
		if (thumbs == null)
			thumbs = new ArrayList<Bitmap>(pointsOfInterest.size());
		else {
			for (Bitmap thumb : thumbs) {
				if (thumb != null)
					thumb.recycle();
			}
			thumbs.clear();
		}

		// Before adding a new list of cell views, the number of cells that fit on screen is computed.
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Cells are 215 dp wide. For example, on a 1280 px wide screen at density 2 a cell is 430
		// px, and ceil(1280 / 430) = 3 cells are built before anything is shown.
		float cellWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215,
				displayMetrics);
		int firstCellsShown = (int) Math.ceil(displayMetrics.widthPixels / cellWidth);

		// Every fill gets a new code. A running PointOfInterestAdderTask stops adding cells once
		// its code no longer matches, so cells from two categories never mix.
		listFillerCode++;
		// First cells of the gallery are filled.

		new PointOfInterestAdderTask(listFillerCode, firstCellsShown).execute();
	}

	/**
	 * Builds gallery cells in the background and adds them on the UI thread. The layout ends up
	 * as: a leading logo spacer, one cell per point of interest, and a trailing logo spacer.
	 * Because of the leading spacer, gallery child index = list index + 1.
	 */
	private class PointOfInterestAdderTask extends AsyncTask<Void, Void, Void> {
		private int taskListFillerCode;
		private int firstSetSize;
		private ArrayList<PointOfInterest> taskPointsOfInterest;

		public PointOfInterestAdderTask(int taskListFillerCode, int firstSetSize) {
			this.taskListFillerCode = taskListFillerCode;
			this.firstSetSize = firstSetSize;
			this.taskPointsOfInterest = new ArrayList<PointOfInterest>(pointsOfInterest);

			// Clamped so that a list shorter than one screen does not index past its end.
			if (firstSetSize > pointsOfInterest.size())
				this.firstSetSize = pointsOfInterest.size();
		}

		@Override
		protected Void doInBackground(Void... params) {
			final Activity taskActivity = activity;
			if (taskActivity == null) {
				return null;
			}
			ArrayList<View> firstCells = new ArrayList<View>();

			int i = 0;
			// The first screenful is built before anything is shown. The old cells are then
			// swapped out in one UI step, which avoids a half-empty gallery.
			while (i < firstSetSize && taskListFillerCode == listFillerCode) {
				firstCells.add(createPointsOfInterestListCell(i, taskPointsOfInterest.get(i)));
				i++;
			}

			if (taskListFillerCode == listFillerCode) {
				taskActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (taskListFillerCode != listFillerCode) {
							return;
						}
						pointsOfInterestLayout.removeAllViews();
						// With no results, the spacer takes the full screen width, so the gallery
						// shows only the logo.
						if (pointsOfInterest.size() == 0) {
							ImageView logoImageView = new ImageView(activity);
							logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
							if (Quadedor.showQuadedorLogo())
								logoImageView.setVisibility(View.GONE);

							ViewGroup.LayoutParams logoImageViewLayoutParams = new ViewGroup.LayoutParams(
									getResources().getDisplayMetrics().widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
							logoImageView.setLayoutParams(logoImageViewLayoutParams);

							pointsOfInterestLayout.addView(logoImageView);
						} else {
							// The spacer is half the screen minus half a cell, so the first cell
							// can be centered. For example, with 1280 px and 430 px cells: 640 -
							// 215 = 425 px.
							int logoWidth = getResources().getDisplayMetrics().widthPixels / 2
									- (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215,
											getResources().getDisplayMetrics()) / 2;
							ImageView logoImageView = new ImageView(activity);
							logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
							if (Quadedor.showQuadedorLogo())
								logoImageView.setVisibility(View.GONE);

							ViewGroup.LayoutParams logoImageViewLayoutParams = new ViewGroup.LayoutParams(
									logoWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
							logoImageView.setLayoutParams(logoImageViewLayoutParams);

							pointsOfInterestLayout.addView(logoImageView);
						}

						for (final View cell : firstCells) {
							pointsOfInterestLayout.addView(cell);
						}
					}
				});

				// The remaining cells are posted one at a time, so the gallery grows while the
				// user can already scroll it. The code is checked again on every step.
				for (i = firstSetSize; i < taskPointsOfInterest.size() && taskListFillerCode == listFillerCode; i++) {
					final View cell = createPointsOfInterestListCell(i, taskPointsOfInterest.get(i));

					taskActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (taskListFillerCode != listFillerCode) {
								return;
							}
							pointsOfInterestLayout.addView(cell);
						}
					});
				}

				// The trailing spacer has the same width as the leading one, so the last cell can
				// also be scrolled to the center.
				if (taskListFillerCode == listFillerCode)
					taskActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (taskListFillerCode != listFillerCode) {
								return;
							}
							int logoWidth = getResources().getDisplayMetrics().widthPixels / 2
									- (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215,
											getResources().getDisplayMetrics()) / 2;
							ImageView logoImageView = new ImageView(activity);
							logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
							if (Quadedor.showQuadedorLogo())
								logoImageView.setVisibility(View.GONE);

							ViewGroup.LayoutParams logoImageViewLayoutParams = new ViewGroup.LayoutParams(
									logoWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
							logoImageView.setLayoutParams(logoImageViewLayoutParams);

							pointsOfInterestLayout.addView(logoImageView);
						}
					});
			}

			return null;
		}
	}

	// Method that creates a cell of the gallery for each of the filtered points of interest of the user.
	private View createPointsOfInterestListCell(int index, PointOfInterest pointOfInterest) {
		View view = (View) getLayoutInflater(null).inflate(R.layout.cell_point_of_interest, pointsOfInterestLayout, false);

		if (view != null) {
			// The tag holds the list index the cell was built with.
			view.setTag(index);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Subtracting 1 skips the leading logo spacer, which turns the gallery child
					// index into the list and pager index.
					int currentIndex = pointsOfInterestLayout.indexOfChild(v) - 1;

					SelectorHorizontalScrollView selectorHorizontalScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewPointsOfInterest);
					selectorHorizontalScrollView.centerChild(pointsOfInterestLayout.indexOfChild(v));
					showPointOfInterest(currentIndex);
				}
			});

			ImageView photoImageView = (ImageView) view.findViewById(R.id.imageViewPhoto);
			TextView numberTextView = (TextView) view.findViewById(R.id.textViewNumber);
			TextView nameTextView = (TextView) view.findViewById(R.id.textViewName);
			TextView categoryTextView = (TextView) view.findViewById(R.id.textViewCategoryName);
			TextView distanceTextView = (TextView) view.findViewById(R.id.textViewDistance);

			// The corresponding thumbnail that was loaded from the server or the device memory is assigned to the point of interest 
			ArrayList<String> imageNames = CityContentManager.getImagesByPointOfInterestId("" + pointOfInterest.getId(), activity);
			// Only the first image of a point of interest is used as its thumbnail. With no
			// images, the cell keeps its layout default.
			if (imageNames.size() > 0) {
				String imageName = imageNames.get(0);
				new ThumbLoaderTask(photoImageView).execute(imageName);
			}

			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, numberTextView);
			numberTextView.setText(String.valueOf(index + 1));
			// A point at latitude 0 and longitude 0 is treated as having no location, so its map
			// number is hidden. centerPointsOfInterestOnMap treats such points the same way.
			if (pointOfInterest.getLatitude() == 0f && pointOfInterest.getLongitude() == 0f)
				numberTextView.setVisibility(View.INVISIBLE);

			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, nameTextView);
			nameTextView.setText(pointOfInterest.getPromoTitle().toUpperCase());

			StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, categoryTextView);
			categoryTextView.setText(pointOfInterest.getName());

			double distance = QuadedorLocationManager.getInstance().calculateDistanceToCurrentLocation(pointOfInterest.getLatitude(),
					pointOfInterest.getLongitude());
			String preferencesName = getResources().getString(R.string.app_preferences);
			String distanceUnit;
			if (activity.getSharedPreferences(preferencesName, 0).getString("distanceUnit",
					"km").equals("miles")) {
				// Kilometres are converted to miles. For example, 10 km / 1.609 gives about 6.21
				// miles.
				distance /= 1.609;
				distanceUnit = getResources().getString(R.string.miles);
			} else {
				distanceUnit = getResources().getString(R.string.kilometers);
			}
			String distanceText;
			// Distances of 1000 units or more show no text. From 100 they are shown as whole
			// numbers (123.7 gives "123"). Below 100 they keep two decimals (12.345 gives
			// "12.35").
			if (distance >= 1000) {
				distanceText = "";
			} else {
				if (distance >= 100)
					distanceText = (int) distance + "";
				else
					distanceText = String.format("%.2f", distance);

				distanceText += " " + distanceUnit;
			}
			
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, distanceTextView);
			distanceTextView.setText(distanceText);
		}

		return view;
	}

	// Task used to add the thumbnails to the gallery cells.
	private class ThumbLoaderTask extends AsyncTask<String, Void, Void> {
		// ImageView the bitmap will be assigned to
		private WeakReference<ImageView> imageViewReference;

		// Bitmap to be assigned to the ImageView
		private Bitmap bitmap;

		public ThumbLoaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// If an image with the same name is already stored, it is decoded and assigned to the ImageView
				File filePath = activity.getFileStreamPath(params[0]);
				if (filePath.exists()) {
					bitmap = BitmapFactory.decodeFile(filePath.toString());
				} else {
					// If there wasn't any image with the given name, it is downloaded from the server
					float screenDensity = getResources().getDisplayMetrics().density;
					String density;
					// The requested size depends on screen density: below 1.5 gets 420x234, from
					// 1.5 up to 2 gets 561x313, and 2 or more gets 625x349.
					if (screenDensity < 1.5f)
						density = "420x234";
					else if (screenDensity >= 1.5f && screenDensity < 2)
						density = "561x313";
					else
						density = "625x349";
					String imageUrl = URLManager.getInstance().getImage2(density, params[0]);

					// The image is stored on the device memory with the given
					// name
					try {
						URL url = new URL(imageUrl);
						URLConnection connection = url.openConnection();
						connection.setConnectTimeout(12000);
						connection.connect();
						InputStream input = new BufferedInputStream(connection.getInputStream());
						OutputStream output = activity.openFileOutput(params[0], 0);

						// The image is copied in 1024-byte chunks until read returns -1, which
						// marks the end of the stream.
						byte data[] = new byte[1024];
						int count;
						while ((count = input.read(data)) != -1)
							output.write(data, 0, count);

						output.flush();

						output.close();
						input.close();
						File filePath1 = activity.getFileStreamPath(params[0]);
						if (filePath1.exists()) {
							bitmap = BitmapFactory.decodeFile(filePath1.toString());
						}
					} catch (Exception e) {
						// If the download fails, any partial file is deleted, so the next load
						// does not decode a broken cache entry. The image is then fetched again
						// and decoded straight from the network without being saved.
						File file = activity.getFileStreamPath(params[0]);
						if (file.exists()) {
							file.delete();
						}

						bitmap = BitmapFactory.decodeStream(new URL(imageUrl).openConnection().getInputStream());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			try {
				if (bitmap != null) {
					// The ImageView is held weakly, so a cell removed by a newer fill can be
					// collected. In that case the bitmap is not shown.
					ImageView imageView = imageViewReference.get();

					if (imageView != null) {
						imageView.setImageBitmap(bitmap);
						View parentView = (View) imageView.getParent();
						int index = pointsOfInterestLayout.indexOfChild(parentView);
						// The bitmap is stored at its cell's gallery index, so that it is recycled
						// by onDestroy or by the next fill.
						thumbs.add(index, bitmap);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Method that moves the map camera to cover the filtered points of interest.
	// This is used once the point of interest list has been filtered
	// and the gallery has been filled with new promo points of interest.
	private void centerPointsOfInterestOnMap() {
		boolean hasCoordinates = false;
		ArrayList<LatLng> pointsOfInterestCoordinates = new ArrayList<LatLng>();

		for (PointOfInterest pointOfInterest : pointsOfInterest) {
			// Any point with both coordinates non-zero is enough to move the camera. When every
			// point lacks coordinates, the camera stays where it is.
			if (!hasCoordinates && pointOfInterest.getLatitude() != 0f && pointOfInterest.getLongitude() != 0f) {
				hasCoordinates = true;
			}

			pointsOfInterestCoordinates.add(new LatLng(pointOfInterest.getLatitude(), pointOfInterest
					.getLongitude()));
		}
		if (hasCoordinates) {
			// The top margin is the share of the map that the subcategory bar covers. For example,
			// an 80 px bar over an 800 px map gives 0.1.
			float topProportion = (float) subcategoryLayout.getHeight() / (float) mapFragmentLayout.getHeight();
			googleMapFragment.centerCoordinatesListOnMapWithMargins(
					pointsOfInterestCoordinates, topProportion, 0f, true);
		}
	}

	// Method that centers and highlights the given cell on the gallery and, if the
	// ViewPager is shown, moves it to the matching page
	public void centerPointOfInterest(int index) {
		// index is a gallery child index, which includes the leading spacer, so the pager page is
		// index - 1.
		pointsOfInterestScrollView.centerChild(index);
		highlightGalleryCell(index);
		if (viewPagerLayout.getVisibility() == View.VISIBLE)
			viewPager.setCurrentItem(index - 1);
	}

	// Method that highlights the selected cell on the gallery
	public void highlightGalleryCell(int index) {
		// selectedPointOfInterestIndex is also a gallery child index. -1 means no cell is
		// highlighted.
		if (selectedPointOfInterestIndex != -1) {
			View lastSelectedView = pointsOfInterestLayout.getChildAt(selectedPointOfInterestIndex);
			if (lastSelectedView != null) {
				View imageView = lastSelectedView.findViewById(R.id.imageViewFrame);
				imageView.setSelected(false);
			}
		}

		View cellView = pointsOfInterestLayout.getChildAt(index);
		if (cellView != null) {
			View imageView = cellView.findViewById(R.id.imageViewFrame);
			imageView.setSelected(true);
		}
		selectedPointOfInterestIndex = index;
	}

	// Method used to select a point of interest from its map marker, either on the
	// shown ViewPager or on the map
	public void clickPointOfInterestIndexMapMarker(int index) {
		// index is a list index. The +1 turns it into a gallery child index.
		if (viewPagerLayout.getVisibility() == View.VISIBLE)
			centerPointOfInterest(index + 1);
		else
			clickPointOfInterestMapMarker(pointsOfInterest.get(index).getId());
	}

	public void clickPointOfInterestMapMarker(int pointOfInterestId) {
		for (int i = 0; i < pointsOfInterest.size(); i++) {
			if (pointOfInterestId == pointsOfInterest.get(i).getId()) {
				try {
					// If clicking the marker throws, the gallery cell is centered instead, using
					// the same +1 offset.
					googleMapFragment.clickMarker(i);
					if (viewPagerLayout.getVisibility() == View.VISIBLE)
						hideViewPager();
				} catch (Exception e) {
					centerPointOfInterest(i + 1);
				}
				break;
			}
		}
	}

	// Method that displays the point of interest details
	public void showPointOfInterest(int pointOfInterestIndex) {
		viewPager.setCurrentItem(pointOfInterestIndex, true);
		if (viewPagerLayout.getVisibility() == View.GONE)
			showViewPager();
	}

	// Method that shows the ViewPager
	private void showViewPager() {
		View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);

		AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 0.9f);
		alphaAnimation.setDuration(300L);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				viewPagerLayout.setVisibility(View.VISIBLE);

				// The promo is only shown once the fade has ended and the pager is visible. The
				// page is selectedPointOfInterestIndex - 1 because of the leading spacer.
				if (selectedPointOfInterestIndex != -1) {
					try {
						PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
						TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, selectedPointOfInterestIndex - 1);
						tabletPointOfInterestFragment.showPromo();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		blackLayout.startAnimation(alphaAnimation);
	}

	// Method that hides the ViewPager
	public void hideViewPager() {
		// The pager is hidden at once, while the overlay fades out over 300 ms.
		viewPagerLayout.setVisibility(View.GONE);

		View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);

		AlphaAnimation alphaAnimation = new AlphaAnimation(0.9f, 0f);
		alphaAnimation.setDuration(300L);
		alphaAnimation.setFillAfter(true);
		blackLayout.startAnimation(alphaAnimation);
	}

	// Method that scrolls the gallery back to its start
	public void scrollListLeft() {
		pointsOfInterestScrollView.smoothScrollTo(0, 0);
	}

	// Method that sets the current item of the page showing the given point of interest
	public void setViewPagerCurrentPosition(final int position, int pointOfInterestId) {
		// The loop keeps going after a match, so every page with that id is updated.
		for (int i = 0; i < pointsOfInterest.size(); i++) {
			if (pointsOfInterest.get(i).getId() == pointOfInterestId) {
				PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
				TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter
						.instantiateItem(viewPager, i);
				tabletPointOfInterestFragment.setViewPagerCurrentItem(position);

			}
		}
	}

	// Switches the favorite button of the page showing the given point of interest
	public void removeFavorite(int pointOfInterestId) {
		for (int i = 0; i < pointsOfInterest.size(); i++) {
			if (pointsOfInterest.get(i).getId() == pointOfInterestId) {
				PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
				TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter
						.instantiateItem(viewPager, i);

				try {
					tabletPointOfInterestFragment.switchFavoriteButton();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void startVisitTime() {
		try {
			PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
			TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter
					.instantiateItem(viewPager, pagerAdapter.getCurrentIndex());
			tabletPointOfInterestFragment.startVisitTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void finishVisitTime() {
		try {
			PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
			TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter
					.instantiateItem(viewPager, pagerAdapter.getCurrentIndex());
			tabletPointOfInterestFragment.finishVisitTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Method that displays the subcategory options on the top side of the screen
	private void showSubcategories() {
		if (subcategoriesScrollView.getVisibility() != View.VISIBLE) {
			subcategoriesScrollView.setVisibility(View.VISIBLE);

			// The menu slides down from one full height above its place, over 200 ms.
			TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0f,
					TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.RELATIVE_TO_SELF, -1f,
					TranslateAnimation.RELATIVE_TO_SELF, 0f);
			translateAnimation.setDuration(200);
			subcategoriesScrollView.startAnimation(translateAnimation);

			// A Y scale from 1 to -1 around the vertical center flips the arrow. fillAfter keeps
			// it flipped while the menu is open.
			ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1f, 1f, -1f, ScaleAnimation.ABSOLUTE, 0f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setDuration(200);
			scaleAnimation.setFillAfter(true);
			subcategoryArrowImageView.startAnimation(scaleAnimation);
		}
	}

	// Method that hides the subcategories in the top side of the screen
	private void hideSubcategories(final Runnable runnable) {
		// An already hidden menu runs the callback on the next loop without animating, so
		// selectCategory behaves the same in both states.
		if (subcategoriesScrollView.getVisibility() == View.INVISIBLE) {
			subcategoriesScrollView.post(runnable);
		} else {
			TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0f,
					TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
					TranslateAnimation.RELATIVE_TO_SELF, -1f);
			translateAnimation.setDuration(200);
			translateAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					subcategoriesScrollView.setVisibility(View.INVISIBLE);
					subcategoriesScrollView.post(runnable);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {}
			});
			subcategoriesScrollView.startAnimation(translateAnimation);

			ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1f, -1f, 1f, ScaleAnimation.ABSOLUTE, 0f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setDuration(200);
			scaleAnimation.setFillAfter(true);
			subcategoryArrowImageView.startAnimation(scaleAnimation);
		}
	}

	/**
	 * Pages are TabletPointOfInterestFragment instances held by the child fragment manager. Page
	 * position = list index = gallery child index - 1.
	 */
	private class PagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
		private final ViewPager mViewPager;
		private int currentIndex;

		public PagerAdapter(ViewPager pager, int currentIndex) {
			super(getChildFragmentManager());

			mViewPager = pager;
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
			mViewPager.setCurrentItem(currentIndex);
			this.currentIndex = currentIndex;
		}

		public int getCurrentIndex() {
			return currentIndex;
		}

		@Override
		public int getCount() {
			return pointsOfInterest.size();
		}

		@Override
		public Fragment getItem(int position) {
			final TabletPointOfInterestFragment tabletPointOfInterestFragment = TabletPointOfInterestFragment
					.newInstance(pointsOfInterest.get(position).getId() + "", -1, -1);

			// Only the page at currentIndex starts its visit timer when created. Its promo is
			// shown 500 ms later, once the page has had time to attach.
			if (position == currentIndex) {
				tabletPointOfInterestFragment.startVisitTime();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						tabletPointOfInterestFragment.showPromo();
					}
				}, 500);
			}
			return tabletPointOfInterestFragment;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page when the data changes, instead of
			// reusing pages that may show another point.
			return POSITION_NONE;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageScrollStateChanged(int state) {}

		@Override
		public void onPageSelected(int position) {
			// Adds 1 so the matching gallery cell is centered and highlighted, skipping the
			// leading spacer.
			centerPointOfInterest(position + 1);

			// The visit time of the page at currentIndex is closed before the new page's timer
			// starts. Each step is wrapped separately, so a failure in one does not skip the
			// other.
			try {
				TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) instantiateItem(
						viewPager, currentIndex);
				tabletPointOfInterestFragment.finishVisitTime();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) instantiateItem(
						viewPager, position);
				tabletPointOfInterestFragment.startVisitTime();
				tabletPointOfInterestFragment.showPromo();
			} catch (Exception e) {
				e.printStackTrace();
			}

			currentIndex = position;
		}
	};
}
