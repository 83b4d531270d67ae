/*
 * Shows the user's favourite points of interest on a tablet screen as a horizontal strip of cells,
 * map markers and a full-screen pager of detail fragments, filtered by a drop-down of top-level
 * categories. onCreate derives the category list from the favourites, and onCreateView builds the
 * drop-down rows, adds the map as a child fragment and posts the first selection. Selecting a
 * category reloads pointsOfInterest sorted by distance, refills the strip through a background
 * task, sets the map markers and recreates the ViewPager. Strip child 0 is a logo spacer, so strip
 * index equals list or page index plus one. listFillerCode is a generation counter that tells
 * older fill tasks to stop adding views.
 */
package com.quadedor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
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
import com.quadedor.manager.StyleManager.TypefacesType;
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

public class TabletFavoritesFragment extends Fragment {

	/**
	 * Set in onAttach and cleared in onDetach; the background tasks read it and do nothing once it
	 * is null.
	 */
	public Activity activity;
	/**
	 * Current filtered list, sorted by distance; page i of the pager, marker i and strip child i +
	 * 1 all refer to element i.
	 */
	protected ArrayList<PointOfInterest> pointsOfInterest;
	/**
	 * Bitmaps decoded for strip cells, kept so they can be recycled when the strip is refilled and
	 * when the fragment is destroyed.
	 */
	private ArrayList<Bitmap> thumbs;
	/**
	 * Top-level categories that hold at least one favourite; drop-down row k (k >= 1) stands for
	 * element k - 1, and row 0 is "all".
	 */
	private ArrayList<Category> subcategories;
	/**
	 * Volatile because PointOfInterestAdderTask reads it on its background thread while the UI
	 * thread increments it.
	 */
	private volatile int listFillerCode;
	/**
	 * Starts at -1 so that the first selectSubcategory(0) passes its "changed" check.
	 */
	private int selectedSubcategoryIndex;
	/**
	 * Strip child index of the highlighted cell, or -1 when none is highlighted.
	 */
	private int selectedPointOfInterestIndex;
	protected GoogleMapFragment googleMapFragment;
	private FrameLayout mapFragmentLayout;
	private RelativeLayout mainLayout;
	private TextView activeSubcategoryTextView;
	private ImageView subcategoryArrowImageView;
	private RelativeLayout subcategoryLayout;
	private ScrollView subcategoriesScrollView;
	private SelectorHorizontalScrollView pointsOfInterestScrollView;
	private LinearLayout pointsOfInterestLayout;
	private ViewPager viewPager;
	protected FrameLayout viewPagerLayout;

	@Override
	public void onAttach(Activity activity) {
		// onAttach runs before onCreate, so activity is already set when getFavoritesCategories
		// queries the database with it.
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
		// Bumping the generation makes a running fill task stop at its next check, and its queued
		// UI runnables return without touching views.
		listFillerCode++;
		activity = null;

	}

	public static TabletFavoritesFragment newInstance() {

		// No arguments are put in a Bundle; all state is rebuilt from the database in onCreate.
		TabletFavoritesFragment fragment = new TabletFavoritesFragment();

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.listFillerCode = 0;
		this.selectedSubcategoryIndex = -1;
		this.selectedPointOfInterestIndex = -1;
		// Must run before onCreateView, which reads subcategories to build the drop-down rows and
		// to decide whether to show the empty panel.
		getFavoritesCategories();
		this.pointsOfInterest = new ArrayList<PointOfInterest>();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mainLayout = (RelativeLayout) inflater.inflate(
				R.layout.fragment_favorites, container, false);

		if (mainLayout != null) {
			View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);
			mapFragmentLayout = (FrameLayout) mainLayout
					.findViewById(R.id.frameLayoutMapFavorites);
			viewPagerLayout = (FrameLayout) mainLayout
					.findViewById(R.id.frameLayoutViewPager);
			subcategoryLayout = (RelativeLayout) mainLayout
					.findViewById(R.id.relativeLayoutSubcategory);
			activeSubcategoryTextView = (TextView) mainLayout
					.findViewById(R.id.textViewActiveSubcategory);
			subcategoryArrowImageView = (ImageView) mainLayout
					.findViewById(R.id.imageViewSubcategoryArrow);
			subcategoriesScrollView = (ScrollView) mainLayout
					.findViewById(R.id.scrollViewSubcategories);
			pointsOfInterestScrollView = (SelectorHorizontalScrollView) mainLayout
					.findViewById(R.id.horizontalScrollViewPointsOfInterest);
			pointsOfInterestLayout = (LinearLayout) mainLayout
					.findViewById(R.id.linearLayoutPointsOfInterest);

			// The posted runnable runs on a later pass of the message loop, after the rest of this
			// method has assigned googleMapFragment and committed the transaction that adds it.
			mapFragmentLayout.post(new Runnable() {
				@Override
				public void run() {
					googleMapFragment
							.setOnMarkerClickListener(new TabletGoogleMapMarkerSelectorClickListener(
									(MainActivity) activity, googleMapFragment));
					googleMapFragment
							.setInfoWindowAdapter(getLayoutInflater(null));
					// Index 0 is the "all" row; because selectedSubcategoryIndex starts at -1 this
					// first call always goes through.
					selectSubcategory(0);
				}
			});

			// Tapping the header bar toggles the drop-down; hideSubcategories receives null
			// because nothing has to run after this hide.
			subcategoryLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (subcategoriesScrollView.getVisibility() == View.VISIBLE) {
						hideSubcategories(null);
					} else {
						showSubcategories();
					}
				}
			});

			StyleManager.getInstance().setFont(TypefacesType.LTStd,
					this.activeSubcategoryTextView);

			// Start with the black overlay fully transparent
			AlphaAnimation alphaAnimation = new AlphaAnimation(0, 0);
			// A 1 ms animation with fillAfter holds the overlay at alpha 0 afterwards, which is
			// the start value used later by showViewPager.
			alphaAnimation.setDuration(1);
			alphaAnimation.setFillAfter(true);
			blackLayout.startAnimation(alphaAnimation);

			this.pointsOfInterestScrollView
					.setMainActivity((MainActivity) this.activity);

			// The rows must exist before the posted selectSubcategory(0) runs, because
			// hideSubcategoryRow walks them by index.
			fillSubcategoriesList();

			// Insert the map fragment by using a FragmentTransaction
			this.googleMapFragment = GoogleMapFragment.newInstance(true);
			// The child fragment manager keeps the map tied to this fragment's lifecycle and lets
			// it be placed in mapFragmentLayout by id.
			FragmentTransaction ft = getChildFragmentManager()
					.beginTransaction();
			ft.add(this.mapFragmentLayout.getId(), this.googleMapFragment);
			ft.commit();

			// With no categories only the "all" row exists, so the no-favourites panel is shown
			// over the empty strip.
			if (this.subcategories.size() == 0) {
				TextView noFavoritesTextView = (TextView) mainLayout
						.findViewById(R.id.textViewNoFavorites);
				StyleManager.getInstance().setFont(
						StyleManager.TypefacesType.REGULAR,
						noFavoritesTextView);
				mainLayout.findViewById(R.id.relativeLayoutNoFavorites)
						.setVisibility(View.VISIBLE);
			}
		}

		return mainLayout;
	}

	@Override
	public void onDestroy() {
		// Recycles every decoded thumbnail so its pixel memory is released together with the
		// fragment.
		if (this.thumbs != null) {
			for (Bitmap thumb : this.thumbs) {
				if (thumb != null) {
					thumb.recycle();
				}
			}
			this.thumbs.clear();
		}
		super.onDestroy();
	}

	/**
	 * Starts from all categories whose parent id is "0" and collects, for each favourite, the id
	 * of its category, or of that category's parent when it has one. Top-level categories not in
	 * that set are then removed. Example: favourites in categories 7 (parent 3) and 3 (parent 0)
	 * give the set {3}, so top-level [1, 3, 5] becomes [3].
	 */
	private void getFavoritesCategories() {
		this.subcategories = CityContentManager.getCategoriesByParentId("0",
				activity);

		ArrayList<Integer> categoriesIdsForAdding = new ArrayList<Integer>();
		ArrayList<String> favoritesIds = CityContentManager
				.getFavoritesPointsOfInterestIds(activity);
		for (String favoriteId : favoritesIds) {

			Category category = CityContentManager.getCategoryById(String
					.valueOf(CityContentManager.getPointOfInterestById(
							favoriteId, activity).getCategoryId()), activity);

			// Climbs exactly one level, from the favourite's category to its direct parent.
			if (category.getParentId() != 0) {
				category = CityContentManager.getCategoryById(
						String.valueOf(category.getParentId()), activity);
			}

			// The contains check keeps each category id once, however many favourites share it.
			if (!categoriesIdsForAdding.contains(category.getId())) {
				categoriesIdsForAdding.add(category.getId());
			}

		}

		// Walks backwards so removing element i does not shift the elements still to be visited.
		for (int i = this.subcategories.size() - 1; i >= 0; i--) {
			if (!categoriesIdsForAdding.contains(this.subcategories.get(i)
					.getId())) {
				this.subcategories.remove(i);
			}
		}
	}

	/**
	 * Adds the "all" row first and then one row per subcategory in list order, so row k matches
	 * subcategories[k - 1] and selectSubcategory can map the row index back to a category.
	 */
	private void fillSubcategoriesList() {

		LinearLayout subcategoriesLayout = (LinearLayout) mainLayout
				.findViewById(R.id.linearLayoutSubcategories);

		View subcategoryRow = this.activity.getLayoutInflater().inflate(
				R.layout.row_subcategory, subcategoriesLayout, false);

		TextView subcategoryNameTextView = (TextView) subcategoryRow
				.findViewById(R.id.textViewSubcategoryName);
		StyleManager.getInstance().setFont(TypefacesType.LTStd,
				subcategoryNameTextView);
		subcategoryNameTextView.setText(getResources().getString(R.string.all));
		subcategoryRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The index is read from the row's position at click time, so both listeners share
				// the same logic without capturing a loop variable.
				LinearLayout parentLayout = (LinearLayout) v.getParent();
				int viewIndex = parentLayout.indexOfChild(v);

				selectSubcategory(viewIndex);

			}
		});
		subcategoriesLayout.addView(subcategoryRow);

		for (Category subcategory : this.subcategories) {
			subcategoryRow = this.activity.getLayoutInflater().inflate(
					R.layout.row_subcategory, subcategoriesLayout, false);

			TextView subcategoryNameTextView1 = (TextView) subcategoryRow
					.findViewById(R.id.textViewSubcategoryName);
			StyleManager.getInstance().setFont(TypefacesType.LTStd,
					subcategoryNameTextView1);
			subcategoryNameTextView1.setText(subcategory.getName());
			subcategoryRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					LinearLayout parentLayout = (LinearLayout) v.getParent();
					int viewIndex = parentLayout.indexOfChild(v);

					selectSubcategory(viewIndex);

				}
			});
			subcategoriesLayout.addView(subcategoryRow);
		}

	}

	/**
	 * Does nothing when the same row is chosen again. Otherwise it clears the highlight, closes
	 * and removes the old pager and scrolls the strip to its start; after the drop-down has
	 * finished hiding it hides the chosen row, reloads the points and builds a fresh ViewPager
	 * opened at page 0. The header text changes at once, not after the animation.
	 */
	private void selectSubcategory(int subcategoryIndex) {

		if (this.selectedSubcategoryIndex != subcategoryIndex) {
			this.selectedPointOfInterestIndex = -1;
			if (this.viewPagerLayout.getVisibility() == View.VISIBLE) {
				hideViewPager();
			}

			// Remove all the instances of the ViewPager if there was any of
			// them
			this.viewPagerLayout.removeAllViews();

			scrollListLeft();

			this.selectedSubcategoryIndex = subcategoryIndex;
			// The runnable runs only after the hide animation ends, or on the next loop pass when
			// the list is already hidden, so it reads selectedSubcategoryIndex at that time.
			hideSubcategories(new Runnable() {
				@Override
				public void run() {
					hideSubcategoryRow(TabletFavoritesFragment.this.selectedSubcategoryIndex);
					filterPointsOfInterest(TabletFavoritesFragment.this.selectedSubcategoryIndex);

					viewPager = new ViewPager(activity);
					// FragmentStatePagerAdapter adds its page fragments to the pager by view id,
					// so the new pager has to be given one.
					viewPager.setId(123454321);
					viewPager
							.setLayoutParams(new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT));

					// The adapter's constructor installs itself as adapter and page listener, so
					// the instance need not be stored; viewPager.getAdapter() returns it later.
					new PagerAdapter(viewPager, 0);
					viewPagerLayout.addView(viewPager);
				}
			});

			// Row 0 shows a generic filter title; any other row shows the name of
			// subcategories[index - 1].
			if (this.selectedSubcategoryIndex == 0) {
				this.activeSubcategoryTextView.setText(getResources()
						.getString(R.string.filter_results));
			} else {
				this.activeSubcategoryTextView.setText(this.subcategories.get(
						subcategoryIndex - 1).getName());
			}
		}

	}

	/**
	 * Hides the row of the current selection so the drop-down lists only the other choices, and
	 * shows every other row again.
	 */
	private void hideSubcategoryRow(int textViewIndex) {

		LinearLayout subcategoriesLayout = (LinearLayout) this.mainLayout
				.findViewById(R.id.linearLayoutSubcategories);

		for (int i = 0; i < subcategoriesLayout.getChildCount(); i++) {
			View subcategoryRow = subcategoriesLayout.getChildAt(i);
			if (i == textViewIndex) {
				subcategoryRow.setVisibility(View.GONE);
			} else {
				subcategoryRow.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Index 0 loads all favourites; any other index keeps favourites whose category is the chosen
	 * one or whose category's parent is. Example: for chosen id 3, a favourite in category 3 is
	 * kept, one in category 7 with parent 3 is kept, and one in category 9 with parent 4 is
	 * dropped. The result is sorted by distance and then drives the strip, the markers and the
	 * camera.
	 */
	private void filterPointsOfInterest(int childIndex) {

		if (this.pointsOfInterest != null) {
			this.pointsOfInterest.clear();
		}

		if (childIndex == 0) {
			this.pointsOfInterest = new ArrayList<PointOfInterest>();

			ArrayList<String> favoritesIds = CityContentManager
					.getFavoritesPointsOfInterestIds(activity);
			for (String favoriteId : favoritesIds) {
				this.pointsOfInterest.add(CityContentManager
						.getPointOfInterestById(favoriteId, activity));
			}
		} else {
			ArrayList<String> favoritesIds = CityContentManager
					.getFavoritesPointsOfInterestIds(activity);
			for (String favoriteId : favoritesIds) {

				PointOfInterest pointOfInterest = CityContentManager
						.getPointOfInterestById(favoriteId, activity);

				if (pointOfInterest.getCategoryId() == this.subcategories.get(
						childIndex - 1).getId()) {
					this.pointsOfInterest.add(pointOfInterest);

				} else {

					Category category = CityContentManager.getCategoryById(
							String.valueOf(pointOfInterest.getCategoryId()),
							activity);

					if (category.getParentId() == this.subcategories.get(
							childIndex - 1).getId()) {
						this.pointsOfInterest.add(pointOfInterest);
					}
				}
			}
		}

		// The sorted list returned here replaces the field, and the strip, the markers and the
		// adapter all read this new list.
		this.pointsOfInterest = PointOfInterest
				.orderPointsOfInterestByDistance(this.pointsOfInterest);

		fillPointsOfInterestList();
		// Markers get the same sorted list as the strip, so marker i lines up with strip child i +
		// 1 and page i.
		this.googleMapFragment.setMapMarkers(this.pointsOfInterest);
		centerPointsOfInterestOnMap();
	}

	/**
	 * Recycles the previous thumbnails, works out how many 215 dp cells fill the screen width and
	 * starts a new fill task with a fresh generation. Example: a 1280 px wide screen at density 2
	 * gives 430 px per cell, and ceil(1280 / 430) = 3 cells built before the first UI update.
	 */
	public void fillPointsOfInterestList() {
		if (this.thumbs == null) {
			// The size only sets the initial capacity; bitmaps are added later as thumbnails
			// finish loading.
			this.thumbs = new ArrayList<Bitmap>(this.pointsOfInterest.size());
		} else {
			for (Bitmap thumb : this.thumbs) {
				if (thumb != null) {
					thumb.recycle();
				}
			}
			this.thumbs.clear();
		}

		DisplayMetrics dm = getResources().getDisplayMetrics();
		float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				215, dm);
		int firstCellsShown = (int) Math.ceil(dm.widthPixels / pixels);

		// Incremented before the task is created, so the new task holds the latest value and every
		// older task now sees a mismatch.
		this.listFillerCode++;
		PointOfInterestAdderTask poiAdderTask = new PointOfInterestAdderTask(
				this.listFillerCode, firstCellsShown);
		poiAdderTask.execute();

	}

	/**
	 * Builds strip cells on a background thread and hands them to the UI thread in three stages:
	 * the first screenful together with a leading logo spacer after the strip is cleared, then
	 * each remaining cell one by one, then a trailing spacer. Every stage and every posted
	 * runnable checks the generation, so a superseded task adds nothing.
	 */
	private class PointOfInterestAdderTask extends AsyncTask<Void, Void, Void> {

		private int taskListFillerCode;
		private int firstSetSize;
		private ArrayList<PointOfInterest> taskPointsOfInterest;

		public PointOfInterestAdderTask(int taskListFillerCode, int firstSetSize) {
			super();
			this.taskListFillerCode = taskListFillerCode;
			// Copying the list keeps this task's iteration stable if the field is cleared or
			// replaced while it runs.
			this.taskPointsOfInterest = new ArrayList<PointOfInterest>(
					TabletFavoritesFragment.this.pointsOfInterest);
			this.firstSetSize = firstSetSize;
			// Clamps the first batch to the list size, so a short list is built entirely in the
			// first stage.
			if (this.firstSetSize > TabletFavoritesFragment.this.pointsOfInterest
					.size()) {
				this.firstSetSize = TabletFavoritesFragment.this.pointsOfInterest
						.size();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Reading the field once into a local keeps this run consistent if onDetach nulls it
			// meanwhile; when already detached the task does nothing.
			final Activity taskActivity = activity;
			if (taskActivity == null) {
				return null;
			}

			ArrayList<View> firstCells = new ArrayList<View>();
			int i = 0;
			// The generation is checked before each cell so a superseded task stops building
			// early.
			while (i < firstSetSize
					&& this.taskListFillerCode == listFillerCode) {
				firstCells.add(createPointsOfInterestListCell(i,
						taskPointsOfInterest.get(i)));
				i++;
			}

			if (this.taskListFillerCode == listFillerCode) {

				taskActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again on the UI thread because a newer fill may start between
						// posting this runnable and running it.
						if (taskListFillerCode != listFillerCode) {
							return;
						}
						// Removes the previous cells and spacers before the new first batch is
						// added.
						pointsOfInterestLayout.removeAllViews();

						// With no points the spacer spans the whole screen width, so the strip
						// shows only the logo.
						if (pointsOfInterest.size() == 0) {
							ImageView logoImageView = new ImageView(activity);
							logoImageView.setImageDrawable(getResources()
									.getDrawable(R.drawable.background_logo));
							if (Quadedor.showQuadedorLogo()) {
								logoImageView.setVisibility(View.GONE);
							}
							LayoutParams logoImageViewLayoutParams = new LayoutParams(
									getResources().getDisplayMetrics().widthPixels,
									LayoutParams.WRAP_CONTENT);
							logoImageView
									.setLayoutParams(logoImageViewLayoutParams);
							pointsOfInterestLayout.addView(logoImageView);
						} else {
							// Half the screen width minus half a cell width, so the first cell can
							// sit centred after the spacer. Example: 1280 px width and a 430 px
							// cell give 640 - 215 = 425 px.
							int logoWidth = getResources().getDisplayMetrics().widthPixels
									/ 2
									- (int) TypedValue.applyDimension(
											TypedValue.COMPLEX_UNIT_DIP, 215,
											getResources().getDisplayMetrics()) / 2;
							ImageView logoImageView = new ImageView(activity);
							logoImageView.setImageDrawable(getResources()
									.getDrawable(R.drawable.background_logo));
							if (Quadedor.showQuadedorLogo()) {
								logoImageView.setVisibility(View.GONE);
							}
							LayoutParams logoImageViewLayoutParams = new LayoutParams(
									logoWidth, LayoutParams.WRAP_CONTENT);
							logoImageView
									.setLayoutParams(logoImageViewLayoutParams);
							pointsOfInterestLayout.addView(logoImageView);
						}

						for (View cell : firstCells) {
							pointsOfInterestLayout.addView(cell);
						}
					}
				});

				// Continues right after the first batch, which has already been posted.
				i = this.firstSetSize;
				while (i < taskPointsOfInterest.size()
						&& this.taskListFillerCode == listFillerCode) {
					final View cell = createPointsOfInterestListCell(i,
							taskPointsOfInterest.get(i));
					// Each cell is posted on its own, so cells appear one after another while the
					// rest are still being built.
					taskActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (taskListFillerCode != listFillerCode) {
								return;
							}
							pointsOfInterestLayout.addView(cell);
						}
					});
					i++;
				}

				// A trailing spacer of the same width lets the last cell be scrolled to the centre
				// as well.
				if (this.taskListFillerCode == listFillerCode) {
					taskActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (taskListFillerCode != listFillerCode) {
								return;
							}
							int logoWidth = getResources().getDisplayMetrics().widthPixels
									/ 2
									- (int) TypedValue.applyDimension(
											TypedValue.COMPLEX_UNIT_DIP, 215,
											getResources().getDisplayMetrics()) / 2;
							ImageView logoImageView = new ImageView(activity);
							logoImageView.setImageDrawable(getResources()
									.getDrawable(R.drawable.background_logo));
							if (Quadedor.showQuadedorLogo()) {
								logoImageView.setVisibility(View.GONE);
							}

							LayoutParams logoImageViewLayoutParams = new LayoutParams(
									logoWidth, LayoutParams.WRAP_CONTENT);
							logoImageView
									.setLayoutParams(logoImageViewLayoutParams);

							pointsOfInterestLayout.addView(logoImageView);
						}
					});
				}
			}

			return null;
		}

	}

	/**
	 * Inflates one strip cell for the point at list position index, tags it with that index,
	 * starts its thumbnail load and fills the number, name, category and distance texts. It is
	 * called from the fill task's background thread, so the cell is only attached to the strip
	 * later on the UI thread.
	 */
	private View createPointsOfInterestListCell(int index,
			PointOfInterest pointOfInterest) {
		View view = getLayoutInflater(null).inflate(
				R.layout.cell_point_of_interest, pointsOfInterestLayout, false);

		if (view != null) {
			view.setTag(index);

			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Subtracting one removes the leading spacer, turning the strip position into
					// the list and page index that showPointOfInterest expects.
					int currentIndex = pointsOfInterestLayout.indexOfChild(v) - 1;

					SelectorHorizontalScrollView pointsOfInterestScrollView = (SelectorHorizontalScrollView) mainLayout
							.findViewById(R.id.horizontalScrollViewPointsOfInterest);
					// centerChild takes the strip child index, so the spacer is still counted
					// here.
					pointsOfInterestScrollView
							.centerChild(pointsOfInterestLayout
									.indexOfChild(v));

					showPointOfInterest(currentIndex);
				}
			});

			ImageView photoImageView = (ImageView) view
					.findViewById(R.id.imageViewPhoto);
			TextView numberTextView = (TextView) view
					.findViewById(R.id.textViewNumber);
			TextView nameTextView = (TextView) view
					.findViewById(R.id.textViewName);
			TextView categoryTextView = (TextView) view
					.findViewById(R.id.textViewCategoryName);
			TextView distanceTextView = (TextView) view
					.findViewById(R.id.textViewDistance);

			ArrayList<String> imageNames = CityContentManager
					.getImagesByPointOfInterestId(
							pointOfInterest.getId() + "", this.activity);

			// Only the first image of the point is used as its thumbnail.
			if (imageNames.size() > 0) {
				String imageName = imageNames.get(0);
				ThumbLoaderTask thumbLoaderTask = new ThumbLoaderTask(
						photoImageView);
				thumbLoaderTask.execute(imageName);
			}

			StyleManager.getInstance().setFont(
					StyleManager.TypefacesType.REGULAR, numberTextView);
			// The shown number is 1-based, so list position 0 reads "1".
			numberTextView.setText(String.valueOf(index + 1));

			// A point at exactly 0, 0 counts as having no location; INVISIBLE hides the number but
			// keeps its space in the layout.
			if (pointOfInterest.getLatitude() == 0
					&& pointOfInterest.getLongitude() == 0) {
				numberTextView.setVisibility(View.INVISIBLE);
			}

			StyleManager.getInstance().setFont(
					StyleManager.TypefacesType.REGULAR, nameTextView);
			nameTextView.setText(pointOfInterest.getName().toUpperCase());

			StyleManager.getInstance().setFont(TypefacesType.LTStd,
					categoryTextView);
			categoryTextView.setText(CityContentManager.getCategoryNameById(pointOfInterest.getCategoryId()
							+ "", activity));

			double distanceTo = QuadedorLocationManager.getInstance()
					.calculateDistanceToCurrentLocation(
							pointOfInterest.getLatitude(),
							pointOfInterest.getLongitude());

			String distanceUnit;
			String appPreferencesName = getResources().getString(
					R.string.app_preferences);
			SharedPreferences appPreferences = this.activity
					.getSharedPreferences(appPreferencesName, Context.MODE_PRIVATE);

			// Any stored value other than "miles", including the default "km", shows kilometres.
			String measurementUnit = appPreferences.getString("distanceUnit",
					"km");
			if (measurementUnit.equals("miles")) {
				// Dividing by 1.609, the number of kilometres in a mile, treats the computed
				// distance as kilometres.
				distanceTo = distanceTo / 1.609;
				distanceUnit = getResources().getString(R.string.miles);
			} else {
				distanceUnit = getResources().getString(R.string.kilometers);
			}

			String distanceToString = "";
			// At 1000 or more no distance is shown; from 100 the value is truncated, so 245.7
			// becomes "245 km"; below 100 it keeps two decimals, so 3.456 becomes "3.46 km", with
			// the decimal separator taken from the default locale.
			if (distanceTo >= 1000) {
				distanceToString = "";
			} else if (distanceTo >= 100) {
				distanceToString = ((int) distanceTo) + " " + distanceUnit;
			} else {
				distanceToString = String.format("%.2f", distanceTo) + " " + distanceUnit;
			}

			StyleManager.getInstance().setFont(
					StyleManager.TypefacesType.REGULAR, distanceTextView);
			distanceTextView.setText(distanceToString);
		}

		return view;
	}

	/**
	 * Loads one thumbnail into a cell's ImageView. A copy in app-private storage is decoded
	 * directly; otherwise the image is downloaded at a size chosen by screen density, saved under
	 * the same name and decoded from the file. If that path throws, any partial file is deleted
	 * and the image is decoded straight from a new connection without being saved.
	 */
	private class ThumbLoaderTask extends AsyncTask<String, Void, Void> {

		private Bitmap bitmap;
		/**
		 * The ImageView is held weakly so a pending load does not keep a discarded cell alive.
		 */
		private final WeakReference<ImageView> imageViewReference;

		public ThumbLoaderTask(ImageView imageView) {
			this.imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Void doInBackground(String... params) {

			try {
				File filePath = TabletFavoritesFragment.this.activity
						.getFileStreamPath(params[0]);

				if (filePath.exists()) {
					this.bitmap = BitmapFactory.decodeFile(filePath.toString());
				} else {

					String resolution;
					float density = getResources().getDisplayMetrics().density;
					// Three density tiers: below 1.5, from 1.5 up to 2.0, and 2.0 or more, each
					// asking the server for a larger image.
					if (density < 1.5f) {
						resolution = "420x234";
					} else if (density >= 1.5f && density < 2.0f) {
						resolution = "561x313";
					} else {
						resolution = "625x349";
					}

					String imageURLString = URLManager.getInstance().getImage2(
							resolution, params[0]);
					try {
						URL url = new URL(imageURLString);
						URLConnection connection = url.openConnection();
						// A 12 second limit applies to opening the connection only.
						connection.setConnectTimeout(12000);
						connection.connect();

						InputStream input = new BufferedInputStream(
								connection.getInputStream());
						OutputStream output = TabletFavoritesFragment.this.activity
								.openFileOutput(params[0],
										Context.MODE_PRIVATE);
						// Copies the response into the private file in 1 KB chunks until read
						// returns -1.
						byte data[] = new byte[1024];

						int count;
						while ((count = input.read(data)) != -1) {
							output.write(data, 0, count);
						}

						output.flush();
						output.close();
						input.close();

						filePath = TabletFavoritesFragment.this.activity
								.getFileStreamPath(params[0]);

						if (filePath.exists()) {
							this.bitmap = BitmapFactory.decodeFile(filePath
									.toString());
						}
					} catch (Exception e) {
						// Deleting the file means a later load does not find a partial download
						// and decode it as cached.
						filePath = TabletFavoritesFragment.this.activity
								.getFileStreamPath(params[0]);
						if (filePath.exists()) {
							filePath.delete();
						}

						// This second attempt is not cached, and any exception it throws is caught
						// by the outer handler.
						URL url = new URL(imageURLString);
						this.bitmap = BitmapFactory.decodeStream(url
								.openConnection().getInputStream());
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
				if (this.bitmap != null) {
					ImageView imageView = this.imageViewReference.get();
					if (imageView != null) {
						imageView.setImageBitmap(this.bitmap);
						View parentView = (View) imageView.getParent();
						int index = pointsOfInterestLayout
								.indexOfChild(parentView);
						thumbs.add(index, this.bitmap);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * index is a strip child index, spacer included. The frame of the previously selected cell is
	 * deselected and the new one selected; an index with no child only updates the stored
	 * selection.
	 */
	public void highlightGalleryCell(int index) {
		if (this.selectedPointOfInterestIndex != -1) {
			View lastSelectedView = this.pointsOfInterestLayout
					.getChildAt(this.selectedPointOfInterestIndex);
			if (lastSelectedView != null) {
				lastSelectedView.findViewById(R.id.imageViewFrame).setSelected(
						false);
			}
		}

		View cellView = this.pointsOfInterestLayout.getChildAt(index);
		if (cellView != null) {
			cellView.findViewById(R.id.imageViewFrame).setSelected(true);
		}

		this.selectedPointOfInterestIndex = index;
	}

	/**
	 * Map fitting happens only when at least one point has both a nonzero latitude and a nonzero
	 * longitude, but every point, 0, 0 ones included, is passed to the map. The top proportion is
	 * the header bar height over the map height, for example 60 / 600 = 0.1.
	 */
	private void centerPointsOfInterestOnMap() {
		boolean hasCoordinates = false;

		ArrayList<LatLng> pointsOfInterestCoordinates = new ArrayList<LatLng>();
		for (PointOfInterest pointOfInterest : this.pointsOfInterest) {

			if (!hasCoordinates && pointOfInterest.getLatitude() != 0
					&& pointOfInterest.getLongitude() != 0) {
				hasCoordinates = true;
			}

			pointsOfInterestCoordinates.add(new LatLng(pointOfInterest
					.getLatitude(), pointOfInterest.getLongitude()));
		}

		if (hasCoordinates) {
			float topProportion = ((float) this.subcategoryLayout.getHeight() / this.mapFragmentLayout
					.getHeight());
			this.googleMapFragment
					.centerCoordinatesListOnMapWithMargins(
							pointsOfInterestCoordinates, topProportion, 0, true);
		}
	}

	/**
	 * index is a strip child index; when the pager is open it moves to page index - 1 so pager and
	 * strip stay in step.
	 */
	public void centerPointOfInterest(int index) {
		this.pointsOfInterestScrollView.centerChild(index);
		highlightGalleryCell(index);
		if (this.viewPagerLayout.getVisibility() == View.VISIBLE) {
			this.viewPager.setCurrentItem(index - 1);
		}
	}

	/**
	 * index is a list position. With the pager open, the strip and pager move to that point (strip
	 * index + 1); otherwise the point's marker is clicked by id.
	 */
	public void clickPointOfInterestIndexMapMarker(int index) {
		if (this.viewPagerLayout.getVisibility() == View.VISIBLE) {
			centerPointOfInterest(index + 1);
		} else {
			clickPointOfInterestMapMarker(this.pointsOfInterest.get(index)
					.getId());
		}
	}

	/**
	 * Finds the first list entry with this id and clicks its marker, closing an open pager. If the
	 * map click throws, the strip is centred on that entry instead.
	 */
	public void clickPointOfInterestMapMarker(int pointOfInterestId) {
		int i = 0;
		while (i < this.pointsOfInterest.size()) {
			if (pointOfInterestId == this.pointsOfInterest.get(i).getId()) {
				try {
					this.googleMapFragment.clickMarker(i);

					if (this.viewPagerLayout.getVisibility() == View.VISIBLE) {
						hideViewPager();
					}
				} catch (Exception e) {
					centerPointOfInterest(i + 1);
				}
				break;
			}
			i++;
		}
	}

	/**
	 * index is a page and list index; the page is set first so the pager already shows it when the
	 * fade-in completes.
	 */
	public void showPointOfInterest(int index) {

		this.viewPager.setCurrentItem(index, true);

		if (this.viewPagerLayout.getVisibility() == View.GONE) {
			showViewPager();
		}
	}

	/**
	 * Supplies one TabletPointOfInterestFragment per point and, as its own page listener, keeps
	 * the strip in step with swipes. currentIndex records which page's visit time is running, so a
	 * page change can finish the old one and start the new one.
	 */
	private class PagerAdapter extends FragmentStatePagerAdapter implements
	ViewPager.OnPageChangeListener {

		private final ViewPager mViewPager;
		private int currentIndex;

		public PagerAdapter(ViewPager pager, int currentIndex) {
			super(getChildFragmentManager());
			this.mViewPager = pager;

			this.mViewPager.setAdapter(this);
			this.mViewPager.setOnPageChangeListener(this);

			this.mViewPager.setCurrentItem(currentIndex);

			// currentIndex is stored after setCurrentItem, so getItem can start the visit time for
			// the opening page when it is first built.
			this.currentIndex = currentIndex;
		}

		public int getCurrentIndex() {
			return this.currentIndex;
		}

		@Override
		public int getCount() {
			return pointsOfInterest.size();
		}

		@Override
		public Fragment getItem(int position) {
			TabletPointOfInterestFragment tabletPointOfInterestFragment = TabletPointOfInterestFragment
					.newInstance(pointsOfInterest.get(position).getId() + "",
							-1, -1);
			// Starts the visit timer only for the page that is current when its fragment is
			// created.
			if (position == this.currentIndex) {
				tabletPointOfInterestFragment.startVisitTime();
			}
			return tabletPointOfInterestFragment;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so
			// removeFavorite's change shows up.
			return POSITION_NONE;
		}

		/**
		 * This method will be invoked when the current page is scrolled
		 */
		@Override
		public void onPageScrolled(int i, float v, int i2) {
		}

		/**
		 * This method will be invoked when a new page becomes selected.
		 * Animation is not necessarily complete.
		 */
		@Override
		public void onPageSelected(int position) {
			// Keeps the strip in step; the strip index is the page plus one for the spacer.
			centerPointOfInterest(position + 1);

			try {
				// instantiateItem returns the fragment already held for that page. The old page's
				// timer is finished and the new page's started, each in its own try so a failure
				// in one does not skip the other.
				TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) this
						.instantiateItem(viewPager, this.currentIndex);

				tabletPointOfInterestFragment.finishVisitTime();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) this
						.instantiateItem(viewPager, position);

				tabletPointOfInterestFragment.startVisitTime();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Updated last so the finish call above still targets the previous page.
			this.currentIndex = position;
		}

		/**
		 * Called when the scroll state changes. Useful for discovering when the
		 * user begins dragging, when the pager is automatically settling to the
		 * current page, or when it is fully stopped/idle.
		 */
		@Override
		public void onPageScrollStateChanged(int i) {
		}
	}

	/**
	 * Fades the black overlay from 0 to 0.9 over 300 ms and holds it there; the pager only becomes
	 * visible when the fade ends.
	 */
	private void showViewPager() {

		View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);

		AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 0.9f);
		alphaAnimation.setDuration(300);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				viewPagerLayout.setVisibility(View.VISIBLE);
			}
		});
		blackLayout.startAnimation(alphaAnimation);

	}

	/**
	 * Hides the pager at once, then fades the overlay from 0.9 back to 0 over 300 ms.
	 */
	public void hideViewPager() {
		this.viewPagerLayout.setVisibility(View.GONE);

		View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);

		AlphaAnimation alphaAnimation = new AlphaAnimation(0.9f, 0f);
		alphaAnimation.setDuration(300);
		alphaAnimation.setFillAfter(true);
		blackLayout.startAnimation(alphaAnimation);

	}

	public void scrollListLeft() {
		this.pointsOfInterestScrollView.smoothScrollTo(0, 0);
	}

	/**
	 * For every list entry with this point id, forwards position to that page's fragment through
	 * setViewPagerCurrentItem; the loop does not stop at the first match.
	 */
	public void setViewPagerCurrentPosition(int position, int pointOfInterestId) {
		int i = 0;
		while (i < this.pointsOfInterest.size()) {
			if (this.pointsOfInterest.get(i).getId() == pointOfInterestId) {

				PagerAdapter pagerAdapter = (PagerAdapter) this.viewPager
						.getAdapter();

				final TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter
						.instantiateItem(this.viewPager, i);

				tabletPointOfInterestFragment.setViewPagerCurrentItem(position);
			}
			i++;
		}
	}

	/**
	 * Removes each entry with this id from the list and notifies the adapter, whose POSITION_NONE
	 * rule rebuilds the pages.
	 */
	public void removeFavorite(int pointOfInterestId) {

		int i = 0;
		while (i < this.pointsOfInterest.size()) {
			if (this.pointsOfInterest.get(i).getId() == pointOfInterestId) {
				this.pointsOfInterest.remove(i);
				this.viewPager.getAdapter().notifyDataSetChanged();
			}
			i++;
		}

	}

	/**
	 * Starts the visit timer of the current page's fragment; any exception, such as when no pager
	 * has been built yet, is printed and ignored.
	 */
	public void startVisitTime() {
		try {
			PagerAdapter pagerAdapter = (PagerAdapter) this.viewPager
					.getAdapter();
			TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter
					.instantiateItem(this.viewPager,
							pagerAdapter.getCurrentIndex());

			tabletPointOfInterestFragment.startVisitTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finishes the visit timer of the current page's fragment, with the same exception handling as
	 * startVisitTime.
	 */
	public void finishVisitTime() {
		try {
			PagerAdapter pagerAdapter = (PagerAdapter) this.viewPager
					.getAdapter();
			TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter
					.instantiateItem(this.viewPager,
							pagerAdapter.getCurrentIndex());

			tabletPointOfInterestFragment.finishVisitTime();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Makes the list visible and slides it down from one full height above over 200 ms, while the
	 * arrow is flipped vertically about its centre and kept flipped.
	 */
	private void showSubcategories() {
		if (this.subcategoriesScrollView.getVisibility() != View.VISIBLE) {
			this.subcategoriesScrollView.setVisibility(View.VISIBLE);
			TranslateAnimation translateAnimation = new TranslateAnimation(
					Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
					Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF,
					0f);
			translateAnimation.setDuration(200);
			this.subcategoriesScrollView.startAnimation(translateAnimation);
			ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1f, 1f,
					-1f, Animation.ABSOLUTE, 0f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setDuration(200);
			scaleAnimation.setFillAfter(true);
			this.subcategoryArrowImageView.startAnimation(scaleAnimation);
		}
	}

	/**
	 * When the list is already INVISIBLE the runnable is just posted; otherwise the list slides up
	 * over 200 ms, the arrow flips back, and when the slide ends the list becomes INVISIBLE and
	 * the runnable is posted. Posting defers it to a later loop pass rather than running it inside
	 * the animation callback.
	 */
	private void hideSubcategories(final Runnable runnable) {

		if (this.subcategoriesScrollView.getVisibility() == View.INVISIBLE) {
			this.subcategoriesScrollView.post(runnable);
		} else {
			TranslateAnimation translateAnimation = new TranslateAnimation(
					Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
					-1f);
			translateAnimation.setDuration(200);
			translateAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					TabletFavoritesFragment.this.subcategoriesScrollView.setVisibility(View.INVISIBLE);
					TabletFavoritesFragment.this.subcategoriesScrollView.post(runnable);
				}
			});
			this.subcategoriesScrollView.startAnimation(translateAnimation);
			ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1f, -1f, 1f,
					Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setDuration(200);
			scaleAnimation.setFillAfter(true);
			this.subcategoryArrowImageView.startAnimation(scaleAnimation);
		}
	}
}
