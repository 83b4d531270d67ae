/*
 * Shows the points of interest that have 360 photos, grouped by top-level category, on a tablet
 * screen that combines a map, a horizontal strip of cells, a drop-down category list and a
 * full-screen pager of detail fragments. onCreate loads the categories. onCreateView builds the
 * category rows and adds a child map fragment, then posts a runnable that selects row 0; that
 * selection filters the points, refills the strip, places the map markers and rebuilds the pager.
 * The strip is filled by a background task that compares its own code with the shared volatile
 * listFillerCode, so a newer fill or a detach makes older work stop. Strip child 0 is always a
 * logo view, so strip indexes run one above list and pager indexes, which is why the cell, marker
 * and pager methods shift by +1 and -1.
 */
package com.quadedor;

import android.app.Activity;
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

/**
 * The hosting activity must be a MainActivity, since it is cast to that type for the marker
 * listener and the strip.
 */
public class TabletPhotos360Fragment extends Fragment {
	
	/**
	 * Set in onAttach and cleared in onDetach. getCategories in onCreate can use it because a
	 * fragment is attached before it is created.
	 */
	public Activity activity;
	
	private RelativeLayout mainLayout;
	/**
	 * Its visibility, VISIBLE or GONE, is the flag that the marker and cell methods read to decide
	 * whether the pager is showing.
	 */
	protected FrameLayout viewPagerLayout;
	private FrameLayout mapFragmentLayout;
	private ViewPager viewPager;
	private RelativeLayout subcategoryLayout;
	private TextView activeSubcategoryTextView;
	private ImageView subcategoryArrowImageView;
	private ScrollView subcategoriesScrollView;
	/**
	 * Top-level categories that own at least one 360-photo point. Row i+1 of the drop-down stands
	 * for subcategories.get(i), because row 0 is the "all" option.
	 */
	private ArrayList<Category> subcategories;
	
    /**
     * Row index in the drop-down, where 0 means "all". Starting at -1 lets the first
     * selectSubcategory(0) pass its change guard.
     */
    private int selectedSubcategoryIndex;
    
    /**
     * Current filtered list. Its positions are the pager positions and the indexes handed to the
     * map for markers, and it is one below the strip child index.
     */
    protected ArrayList<PointOfInterest> pointsOfInterest;
    protected GoogleMapFragment googleMapFragment;
    private SelectorHorizontalScrollView pointsOfInterestScrollView;
    private LinearLayout pointsOfInterestLayout;
    /**
     * Bitmaps loaded for the strip cells, kept so they can be recycled when the strip is refilled
     * or the fragment is destroyed.
     */
    private ArrayList<Bitmap> thumbs;
    /**
     * Each fill increments it, and so does onDetach. Volatile so the background fill task sees
     * increments made on the UI thread.
     */
    private volatile int listFillerCode; // Este codigo se usa para saber si la lista fue modificada mientras se estaba ejecutando el task de llenado
	/**
	 * Strip child index of the highlighted cell, or -1 when none is highlighted; reset to -1 on
	 * each new category.
	 */
	private int selectedPointOfInterestIndex;
	
	/*****************************************************************************************/
	/************** METODOS DEL CICLO DE VIDA DEL FRAGMENT ***********************************/
	/*****************************************************************************************/
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Used for database queries, inflation and runOnUiThread calls throughout the
			// fragment.
			this.activity = activity;
		} catch (ClassCastException e) {
			Log.e("Fragment Activity", "El Activity debe implementar la interfaz FragmentIterationListener");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Bumping the code makes any running PointOfInterestAdderTask stop its loops, and makes
		// its already posted runnables skip adding views.
		listFillerCode++;
		activity = null;
	}
	
	public static TabletPhotos360Fragment newInstance() {
        return new TabletPhotos360Fragment();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		listFillerCode = 0;
		selectedSubcategoryIndex = -1;
		selectedPointOfInterestIndex = -1;
		// Needs the activity reference set in onAttach.
		getCategories();
		// Starts empty, not null, so the pager count and the first fill have a list to read before
		// any category is chosen.
		pointsOfInterest = new ArrayList<PointOfInterest>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
		    
		    // Posting defers this until after onCreateView returns, by which time
		    // googleMapFragment has been assigned further down. Selecting row 0 triggers the first
		    // filter over all points.
		    mapFragmentLayout.post(new Runnable() {
				@Override
				public void run() {
					googleMapFragment.setOnMarkerClickListener(new TabletGoogleMapMarkerSelectorClickListener((MainActivity)activity, googleMapFragment));
					googleMapFragment.setInfoWindowAdapter(getLayoutInflater(null));
					selectSubcategory(0);
				}
			});
		    
		    subcategoryLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (subcategoriesScrollView.getVisibility() == ScrollView.VISIBLE) {
						hideSubcategories(null);
					} else {
						showSubcategories();
					}
				}
			});
		    
		    StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, activeSubcategoryTextView);
			
			// A zero-to-zero fade with fill-after leaves the black overlay fully transparent at
			// start; showViewPager later fades it up to 0.9.
			AlphaAnimation alphaAnimation = new AlphaAnimation(0, 0);
			alphaAnimation.setDuration(1);
			alphaAnimation.setFillAfter(true);
			blackLayout.startAnimation(alphaAnimation);
		
			pointsOfInterestScrollView.setMainActivity((MainActivity)activity);
			
			// Relies on subcategories having been loaded in onCreate.
			fillSubcategoriesList();
			
			googleMapFragment = GoogleMapFragment.newInstance(true);
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.add(mapFragmentLayout.getId(), googleMapFragment);
			fragmentTransaction.commit();
			
			// When no category has any 360 point, the empty-state message is shown. The map and
			// the posted selection of row 0 still run.
			if (subcategories.size() == 0) {
				TextView noFavoritesTextView = (TextView) mainLayout.findViewById(R.id.textViewNoFavorites);
				StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, noFavoritesTextView);
				mainLayout.findViewById(R.id.relativeLayoutNoFavorites).setVisibility(RelativeLayout.VISIBLE);
			}
		}

		return mainLayout;		
	}
	
	@Override
	public void onDestroy() {
		// Libera los bitmaps de las miniaturas
		if (thumbs != null) {
			for (Bitmap thumb : thumbs) {
				if (thumb != null) {
					thumb.recycle();
				}
			}
			thumbs.clear();
		}
		
		super.onDestroy();
	}
	
	/*****************************************************************************************/
	/************** METODOS PARA DESPLEGAR LAS SUBCATEGORIAS ***********************************/
	/*****************************************************************************************/
	
	/**
	 * Obtiene las categorias de la base de datos de la ciudad.
	 */
	private void getCategories() {
        // Starts from the top-level categories (parent id "0"). Each 360 point then marks its own
        // category, or that category's parent when it has one. Only one parent step is taken.
        // Example: a point in category 12 whose parent is 3 marks 3. A point whose category is
        // top-level marks that category.
        subcategories = CityContentManager.getCategoriesByParentId("0", activity);
        ArrayList<Integer> categoriesIdsForAdding = new ArrayList<Integer>();
        ArrayList<PointOfInterest> pointsOfInterest = CityContentManager.getPointsOfInterestWith360Photos(activity);
        for (PointOfInterest pointOfInterest : pointsOfInterest) {
        	Category category = CityContentManager.getCategoryById(String.valueOf(pointOfInterest.getCategoryId()), activity);
        	if (category.getParentId() != 0) {
        		category = CityContentManager.getCategoryById(String.valueOf(category.getParentId()), activity);
        	}
        	// The id list works as a set, so a category reached by several points is stored once.
        	if (!categoriesIdsForAdding.contains(category.getId())) {
        		categoriesIdsForAdding.add(category.getId());
        	}
        }
	    // Walking backwards means remove(i) only shifts entries that have already been checked.
	    for (int i = subcategories.size()-1; i >= 0; i--) {
			if (!categoriesIdsForAdding.contains(subcategories.get(i).getId())) {
				subcategories.remove(i);
			}
		}
	}
	
	/**
	 * Llena el layout con las rows de las subcategorias.
	 */
	private void fillSubcategoriesList() {
		// Builds row 0 for "all" and then one row per subcategory, in list order. That order is
		// what ties row i to subcategories.get(i-1).
		LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategories);
		// row para la opcion TODOS
		View subcategoryRow = activity.getLayoutInflater().inflate(R.layout.row_subcategory, subcategoriesLayout, false);
		TextView subcategoryNameTextView = (TextView) subcategoryRow.findViewById(R.id.textViewSubcategoryName);
		StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, subcategoryNameTextView);
		subcategoryNameTextView.setText(getResources().getString(R.string.all));
		subcategoryRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index comes from the row's position in its parent rather than from a
				// captured loop value. Hidden rows are still children, so the index stays correct
				// after hideSubcategoryRow.
				LinearLayout parentLayout = (LinearLayout)v.getParent();
				int viewIndex = parentLayout.indexOfChild(v);
				TabletPhotos360Fragment.this.selectSubcategory(viewIndex);
			}
		});
		subcategoriesLayout.addView(subcategoryRow);
		// rows para cada subcategoria
		for (Category subcategory : subcategories) {
			subcategoryRow = activity.getLayoutInflater().inflate(R.layout.row_subcategory, subcategoriesLayout, false);
			TextView subcategoryNameTextView1 = (TextView) subcategoryRow.findViewById(R.id.textViewSubcategoryName);
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, subcategoryNameTextView1);
			subcategoryNameTextView1.setText(subcategory.getName());
			subcategoryRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LinearLayout parentLayout = (LinearLayout)v.getParent();
					int viewIndex = parentLayout.indexOfChild(v);
					TabletPhotos360Fragment.this.selectSubcategory(viewIndex);
				}
			});
			subcategoriesLayout.addView(subcategoryRow);
		}
	}
	
	/**
	 * Does nothing when the same row is chosen again. Otherwise it clears the highlight, hides and
	 * drops the old pager, and scrolls the strip back to the start. After the drop-down has slid
	 * away, it hides the chosen row, filters the points and builds a fresh pager at page 0.
	 */
	private void selectSubcategory(int subcategoryIndex) {
		if (selectedSubcategoryIndex != subcategoryIndex) {
			selectedPointOfInterestIndex = -1;
			if (viewPagerLayout.getVisibility() == FrameLayout.VISIBLE) {
				hideViewPager();
			}
			viewPagerLayout.removeAllViews();
			scrollListLeft();
			// Must be set before the runnable below reads it.
			selectedSubcategoryIndex = subcategoryIndex;
			// The runnable runs when the hide animation ends, or is posted at once if the list is
			// already invisible. Filtering and pager creation therefore always happen after the
			// drop-down is out of the way.
			hideSubcategories(new Runnable() {
				@Override
				public void run() {
					hideSubcategoryRow(selectedSubcategoryIndex);
					filterPointsOfInterest(selectedSubcategoryIndex);
					
					viewPager = new ViewPager(activity);
					// A pager created in code has no id. The state adapter adds its page fragments
					// into the container by id, so an id is required.
					viewPager.setId(123454321);
					viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					// The adapter's constructor installs itself as the pager's adapter and page
					// listener, so no reference to it is kept here.
					new PagerAdapter(viewPager, 0);
					viewPagerLayout.addView(viewPager);
				}
			});
			if (selectedSubcategoryIndex == 0) {
				activeSubcategoryTextView.setText(getResources().getString(R.string.filter_results));
			} else {
				// Row index minus one skips the "all" row; row 3 shows the name of
				// subcategories.get(2).
				activeSubcategoryTextView.setText(subcategories.get(subcategoryIndex - 1).getName());
			}
		}
	}
	
	/**
	 * Esconde una determinada row de subcategoria.
	 * @param textViewIndex El indice de la row a esconder.
	 */
	private void hideSubcategoryRow(int textViewIndex) {
	    LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategories);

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
	 * Busca y muestra los puntos de interes que pertenecen a la subcategoria que fue clickeada.
	 * @param childIndex El indice de la subcategoria actual que quedo despues de despues de presionada.
	 */
	private void filterPointsOfInterest(int childIndex) {
		// Clearing is safe for a running fill task because that task iterates its own copy of the
		// list.
		if (pointsOfInterest != null) {
			pointsOfInterest.clear();
		}
		
		Category category;

		// Category rows are offset by one for the leading "all" row, hence childIndex-1; with a
		// single category, "all" shows that one.
		if (subcategories.size() != 1 && childIndex == 0) {
			pointsOfInterest = CityContentManager.getPointsOfInterestWith360Photos(activity);
			pointsOfInterest = PointOfInterest.orderPointsOfInterestByDistance(pointsOfInterest);
		} else {
			if (childIndex > 0) {
				category = subcategories.get(childIndex-1);
			} else {
				category = subcategories.get(childIndex);
			}
			// The category's own points come first, followed by the points of each direct child
			// category. Deeper levels are not queried.
			pointsOfInterest = CityContentManager.getPointsOfInterestWith360PhotosByCategoryId(String.valueOf(category.getId()), activity);
			
			// Se agregan los puntos de las subcategorias
		    ArrayList<Category> subcategories = CityContentManager.getCategoriesByParentId(String.valueOf(category.getId()), activity);
		    for (Category subcategory : subcategories) {
		    	pointsOfInterest.addAll(CityContentManager.getPointsOfInterestWith360PhotosByCategoryId(String.valueOf(subcategory.getId()), activity));
		    }
			
			// 0: por distancia, 1: alfabeticamente, 2: por posicion
			if (category.getPointsOrder() == 0) {
				pointsOfInterest = PointOfInterest.orderPointsOfInterestByDistance(pointsOfInterest);
			} else if (category.getPointsOrder() == 1) {
				pointsOfInterest = PointOfInterest.orderPointsOfInterestAlphabetically(pointsOfInterest);
			} else if (category.getPointsOrder() == 2) {
				pointsOfInterest = PointOfInterest.orderPointsOfInterestByPosition(pointsOfInterest);
			}
		}

		// The strip, the markers and the camera are all built from the same list, so their indexes
		// line up.
		fillPointsOfInterestList();
		googleMapFragment.setMapMarkers(pointsOfInterest);
		centerPointsOfInterestOnMap();
	}
	
	/**
	 * Recycles the previous thumbnails and works out how many cells fill one screen. It then
	 * starts a task that builds that first batch together and the rest one by one. Example: a 1280
	 * px wide screen at density 2.0 gives 430 px cells, and ceil(1280/430) = 3 cells in the first
	 * batch.
	 */
	public void fillPointsOfInterestList() {
		if (thumbs == null) {
			// The size is only an initial capacity; entries are inserted by ThumbLoaderTask as
			// images arrive.
			thumbs = new ArrayList<Bitmap>(pointsOfInterest.size());
		} else {
			// Libera los bitmaps de las miniaturas anteriores
			for (Bitmap thumb : thumbs) {
				if (thumb != null) {
					thumb.recycle();
				}
			}
			
			thumbs.clear();
		}
		
		// calculo la cantidad de celdas que se muestran en pantalla
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		float cellWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 215, displayMetrics);
		int firstCellsShown = (int) Math.ceil(displayMetrics.widthPixels / cellWidth);

		// Incremented before the task is built, so the new task carries the current code while
		// every older task now sees a mismatch.
		listFillerCode++;
		new PointOfInterestAdderTask(listFillerCode, firstCellsShown).execute();
	}
	
	/**
	 * Inflates and fills cells off the UI thread and hands them to the UI thread to be added. It
	 * posts the first screen together with a leading logo view after clearing the strip, then each
	 * remaining cell, then a trailing logo view. Every loop and every posted runnable checks the
	 * fill code first.
	 */
	private class PointOfInterestAdderTask extends AsyncTask<Void, Void, Void> {
		private int taskListFillerCode;
		private int firstSetSize;
		private final ArrayList<PointOfInterest> taskPointsOfInterest;
		private final Activity taskActivity;
		
		public PointOfInterestAdderTask(int taskListFillerCode, int firstSetSize) {
			this.taskListFillerCode = taskListFillerCode;
			this.firstSetSize = firstSetSize;
			// A copy, so clearing, reassigning or removing from pointsOfInterest later does not
			// change what this task walks.
			this.taskPointsOfInterest = new ArrayList<PointOfInterest>(pointsOfInterest);
			// Captured so runOnUiThread still has an activity after onDetach clears the field; the
			// code check then keeps views from being added.
			this.taskActivity = activity;
			// Clamps the first batch to the list size: 3 visible cells but 2 points gives a batch
			// of 2.
			if (firstSetSize > pointsOfInterest.size()) {
				this.firstSetSize = pointsOfInterest.size();
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			final ArrayList<View> firstCells = new ArrayList<View>();
			int i;
			// creo las celdas para la primera hoja de la lista
			for (i = 0; i < firstSetSize && taskListFillerCode == listFillerCode; i++) {
				View cell = createPointsOfInterestListCell(i, taskPointsOfInterest.get(i));
				firstCells.add(cell);
			}
			if (taskListFillerCode == listFillerCode) {
				// agrego las celdas para la primera hoja de la lista
				taskActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again on the UI thread, because a newer fill may have started
						// between posting and running.
						if (taskListFillerCode != listFillerCode) {
							return;
						}
						// Clearing here rather than in fillPointsOfInterestList keeps the old
						// cells on screen until the new first batch is ready.
						pointsOfInterestLayout.removeAllViews();
						// With no points, a single full-screen-wide logo fills the strip.
						if (taskPointsOfInterest.size() == 0) {
							ImageView logoImageView = new ImageView(activity);
							logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
							// When the flag call returns true the logo is GONE and takes no space,
							// but it still counts as child 0, so the index offset holds.
							if (Quadedor.showQuadedorLogo()) {
								logoImageView.setVisibility(ImageView.GONE);
							}
							ViewGroup.LayoutParams logoImageViewLayoutParams = new ViewGroup.LayoutParams(getResources().getDisplayMetrics().widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
							logoImageView.setLayoutParams (logoImageViewLayoutParams);
							pointsOfInterestLayout.addView(logoImageView);
						} else {
							// Half the screen minus half a cell, so the first cell can be scrolled
							// to the centre. Example: 1280 px width and a 430 px cell give 640 -
							// 215 = 425 px.
							int logoWidth = (getResources().getDisplayMetrics().widthPixels / 2) - ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 215, getResources().getDisplayMetrics())) / 2;
							ImageView logoImageView = new ImageView(activity);
							logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
							if (Quadedor.showQuadedorLogo()) {
								logoImageView.setVisibility(ImageView.GONE);
							}
							ViewGroup.LayoutParams logoImageViewLayoutParams = new ViewGroup.LayoutParams(logoWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
							logoImageView.setLayoutParams (logoImageViewLayoutParams);
							pointsOfInterestLayout.addView(logoImageView);
						}
						for (View cell : firstCells) {
							pointsOfInterestLayout.addView(cell);
						}
					}
				});
				// creo y agrego las celdas para el resto de la lista
				for (i = firstSetSize; i < taskPointsOfInterest.size() && taskListFillerCode == listFillerCode; i++) {
					final View cell = createPointsOfInterestListCell(i, taskPointsOfInterest.get(i));
					taskActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (taskListFillerCode == listFillerCode) {
								pointsOfInterestLayout.addView(cell);
							}
						}
					});
				}
				// Posted after all cell posts. Since runOnUiThread from a worker thread queues in
				// order, this logo lands after the last cell and lets it be centred.
				if (taskListFillerCode == listFillerCode) {
					taskActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (taskListFillerCode != listFillerCode) {
								return;
							}
							int logoWidth = (getResources().getDisplayMetrics().widthPixels / 2) - ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 215, getResources().getDisplayMetrics())) / 2;
							ImageView logoImageView = new ImageView(activity);
							logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
							if (Quadedor.showQuadedorLogo()) {
								logoImageView.setVisibility(ImageView.GONE);
							}
							ViewGroup.LayoutParams logoImageViewLayoutParams = new ViewGroup.LayoutParams(logoWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
							logoImageView.setLayoutParams (logoImageViewLayoutParams);
							pointsOfInterestLayout.addView(logoImageView);
						}
					});
				}
			}
			return null;
		}
	}
	
	/**
	 * Crea una celda de la lista de puntos de interes. 
	 * @param index El indice del punto de interes que se mostrara en esta celda. Se usa para setearle un Tag con dicho valor.
	 * @param pointOfInterest El punto de interes que se mostrara en esta celda.
	 * @return La celda de la lista de puntos de interes.
	 */
	private View createPointsOfInterestListCell(int index, PointOfInterest pointOfInterest) {
		View view = getLayoutInflater(null).inflate(R.layout.cell_point_of_interest, pointsOfInterestLayout, false);
		if (view != null) {
			view.setTag(index);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Strip child 4 is list and pager index 3.
					int currentIndex = pointsOfInterestLayout.indexOfChild(v) - 1;
					SelectorHorizontalScrollView selectorHorizontalScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewPointsOfInterest);
					selectorHorizontalScrollView.centerChild(pointsOfInterestLayout.indexOfChild(v));
					showPointOfInterest(currentIndex);
				}
			});
			final ImageView photoImageView = (ImageView) view.findViewById(R.id.imageViewPhoto);
			TextView numberTextView = (TextView) view.findViewById(R.id.textViewNumber);
			TextView nameTextView = (TextView) view.findViewById(R.id.textViewName);
			TextView categoryTextView = (TextView) view.findViewById(R.id.textViewCategoryName);
			TextView distanceTextView = (TextView) view.findViewById(R.id.textViewDistance);
			
			ArrayList<String> imageNames = CityContentManager.getImagesByPointOfInterestId(""+pointOfInterest.getId(), activity);
			// Only the first image name of a point is used for its thumbnail; points with no
			// images keep the layout's default.
			if (imageNames.size() > 0) {
				String imageName = imageNames.get(0);
				new ThumbLoaderTask(photoImageView).execute(imageName);
			}
			
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, numberTextView);
			// Numbers are 1-based: list index 0 shows "1".
			numberTextView.setText(String.valueOf(index+1));
			// A point at exactly 0,0 is treated as having no location, so its number is hidden.
			// INVISIBLE keeps its space in the cell.
			if (pointOfInterest.getLatitude() == 0 && pointOfInterest.getLongitude() == 0) {
				numberTextView.setVisibility(TextView.INVISIBLE);
			}
			
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, nameTextView);
			nameTextView.setText(pointOfInterest.getName().toUpperCase());
			
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, categoryTextView);
			categoryTextView.setText(CityContentManager.getCategoryNameById(""+pointOfInterest.getCategoryId(), activity));
			
			double distance = QuadedorLocationManager.getInstance().calculateDistanceToCurrentLocation(pointOfInterest.getLatitude(), pointOfInterest.getLongitude());
			String distanceUnit;
	        String preferencesName = getResources().getString(R.string.app_preferences);
	        // Reads the "distanceUnit" preference, defaulting to "km". For "miles" the value is
	        // divided by 1.609, so 16.09 becomes 10.0.
	        if (activity.getSharedPreferences(preferencesName, Activity.MODE_PRIVATE).getString("distanceUnit", "km").equals("miles")) {
	        	distance = distance/1.609;
				distanceUnit = getResources().getString(R.string.miles);
	        } else {
	        	distanceUnit = getResources().getString(R.string.kilometers);
	        }
	        String distanceText;
			// Distances of 1000 or more show nothing. From 100 up the value is truncated to an
			// integer (250.7 shows "250"). Below 100 it shows two decimals (3.456 shows "3.46").
			// The unit string is appended in both cases.
			if (distance >= 1000) {
				distanceText = "";
			} else {
				if (distance >= 100) {
					distanceText = "" + (int) distance;
				} else {
					distanceText = String.format("%.2f", distance);
				}
				distanceText = distanceText + " " + distanceUnit;
			}
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, distanceTextView);
			distanceTextView.setText(distanceText);
		}
		return view;
	}
	
	/**
	 * Resalta la celda seleccionada de la lista de puntos de interes y remueve la resaltada anterior.
	 * @param index El indice a resaltar de la lista.
	 */
	public void highlightGalleryCell(int index) {
		if (selectedPointOfInterestIndex != -1) {
			View lastSelectedView = pointsOfInterestLayout.getChildAt(selectedPointOfInterestIndex);
			if (lastSelectedView != null) {
				View lastSelectedCellImageFrame = (View) lastSelectedView.findViewById(R.id.imageViewFrame);
				lastSelectedCellImageFrame.setSelected(false);
			}
		}
		View cellView = pointsOfInterestLayout.getChildAt(index); 
		if (cellView != null) {
			cellView.findViewById(R.id.imageViewFrame).setSelected(true);
		}
		selectedPointOfInterestIndex = index;
	}
	
	/**
	 * Centres the camera only when at least one point has both a nonzero latitude and a nonzero
	 * longitude. All points' coordinates are still passed, including zeros. The top margin is the
	 * drop-down's share of the map height: 200 over 800 gives 0.25. An empty list causes no camera
	 * move.
	 */
	private void centerPointsOfInterestOnMap() {
		boolean hasCoordinates = false;
		ArrayList<LatLng> pointsOfInterestCoordinates = new ArrayList<LatLng>();
		for (PointOfInterest pointOfInterest : pointsOfInterest) {
			if (!hasCoordinates && pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
				hasCoordinates = true;
			}
			pointsOfInterestCoordinates.add(new LatLng(pointOfInterest.getLatitude(), pointOfInterest.getLongitude()));
		}
		if (hasCoordinates) {
			/** Calcular la proporcion que ocupa el ScrollView dentro del espacio disponible para el mapa */
			float topProportion = subcategoriesScrollView.getHeight() / (float)mapFragmentLayout.getHeight();
			googleMapFragment.centerCoordinatesListOnMapWithMargins(pointsOfInterestCoordinates, topProportion, 0, true);
		}
	}
	
	/*****************************************************************************************/
	/**************************** PRESENTACION DEL VIEWPAGER *********************************/
	/*****************************************************************************************/

	public void centerPointOfInterest(int index) {
		pointsOfInterestScrollView.centerChild(index);
		highlightGalleryCell(index);
		if (viewPagerLayout.getVisibility() == FrameLayout.VISIBLE) {
			viewPager.setCurrentItem(index - 1);
		}
	}
	
	/**
	 * Takes a list index. With the pager open it only moves the strip and pager (+1 for the logo);
	 * otherwise it goes through the marker click by point id.
	 */
	public void clickPointOfInterestIndexMapMarker(int index) {	
		if (viewPagerLayout.getVisibility() == FrameLayout.VISIBLE) {
			centerPointOfInterest(index + 1);
		} else {
			clickPointOfInterestMapMarker(pointsOfInterest.get(index).getId());
		}
	}
	
	/**
	 * Finds the first list entry with that id and clicks its marker, closing the pager if open. If
	 * the marker click throws, the strip is centred on that entry instead.
	 */
	public void clickPointOfInterestMapMarker(int pointOfInterestId) {
		for (int i = 0; i < pointsOfInterest.size(); i++) {
			if (pointOfInterestId == pointsOfInterest.get(i).getId()) {
				try {
					googleMapFragment.clickMarker(i);
					if (viewPagerLayout.getVisibility() == FrameLayout.VISIBLE) {
						hideViewPager();
					}
				} catch (Exception e) {
					centerPointOfInterest(i + 1);
				}
				break;
			}
		}
	}
	
	/**
	 * The page is set before the fade starts, so the pager already shows the chosen point when it
	 * appears.
	 */
	public void showPointOfInterest(int index) {
		viewPager.setCurrentItem(index, true);
		if (viewPagerLayout.getVisibility() == FrameLayout.GONE) {
			showViewPager();
		}
	}
	
	/**
	 * The pager layout only becomes VISIBLE when the 300 ms overlay fade ends. Visibility checks
	 * made during the fade still see GONE.
	 */
	private void showViewPager() {
    	View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);
    	AlphaAnimation alphaAnimation = new AlphaAnimation(0, 0.9F);
		alphaAnimation.setDuration(300);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				viewPagerLayout.setVisibility(FrameLayout.VISIBLE);
			}
		});
		blackLayout.startAnimation(alphaAnimation);
	}
	
	/**
	 * Unlike showing, the visibility flag flips at once and only the overlay fades out.
	 */
	public void hideViewPager() {
		viewPagerLayout.setVisibility(FrameLayout.GONE);
		View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.9F, 0);
		alphaAnimation.setDuration(300);
		alphaAnimation.setFillAfter(true);
		blackLayout.startAnimation(alphaAnimation);
	}
	
	public void scrollListLeft() {
		pointsOfInterestScrollView.smoothScrollTo(0,0);
	}
	
	/*****************************************************************************************/
	/***************************** CREACION DEL VIEWPAGER ************************************/
	/*****************************************************************************************/
	
	private class PagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
		private final ViewPager mViewPager;
		private int currentIndex;

		public PagerAdapter(ViewPager pager, int currentIndex) {
			super(getChildFragmentManager());
			mViewPager = pager;
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
			// Setting the position here happens before currentIndex is stored.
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
			TabletPointOfInterestFragment tabletPointOfInterestFragment = TabletPointOfInterestFragment.newInstance(""+pointsOfInterest.get(position).getId(), -1, -1);
			// Only the page at the current index starts its visit time when created; other pages
			// start theirs in onPageSelected.
			if (position == currentIndex) {
				tabletPointOfInterestFragment.startVisitTime();
			}
			return tabletPointOfInterestFragment;
        }
		
		@Override
		public int getItemPosition(Object object) {
		    // POSITION_NONE makes notifyDataSetChanged recreate every page, so removeFavorite's
		    // shortened list is picked up.
		    return POSITION_NONE;
		}
		
		@Override
		public void onPageScrolled(int i, float v, int i2) {}
		
		@Override
		public void onPageSelected(int position) {
			// Pager position 2 highlights strip child 3.
			centerPointOfInterest(position + 1);
			
			// instantiateItem is used to reach the fragment for a position. Each step has its own
			// catch, so a failure to finish the old visit does not block starting the new one.
			try {
				TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) instantiateItem(viewPager, currentIndex);
				tabletPointOfInterestFragment.finishVisitTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) instantiateItem(viewPager, position);
				tabletPointOfInterestFragment.startVisitTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
			currentIndex = position;
		}

		@Override
		public void onPageScrollStateChanged(int i) {}
	}
	
	/*****************************************************************************************/
	/******************** METODOS QUE MODIFICAN EL VIEWPAGER *********************************/
	/*****************************************************************************************/
	
	public void setViewPagerCurrentPosition(int position, int pointOfInterestId) {
		for (int i = 0; i < pointsOfInterest.size(); i++) {
			if (pointsOfInterest.get(i).getId() == pointOfInterestId) {
				PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
				TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, i);
				tabletPointOfInterestFragment.setViewPagerCurrentItem(position);
			}
		}
	}
	
	/**
	 * Removes entries with that id and notifies the adapter, which rebuilds its pages.
	 */
	public void removeFavorite(int pointOfInterestId) {
		for (int i = 0; i < pointsOfInterest.size(); i++) {
			if (pointsOfInterest.get(i).getId() == pointOfInterestId) {
				pointsOfInterest.remove(i);
				viewPager.getAdapter().notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Starts visit timing on the adapter's current page. If no pager exists yet, the resulting
	 * exception is caught and printed.
	 */
	public void startVisitTime() {
		try {
			PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
			TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, pagerAdapter.getCurrentIndex());
			tabletPointOfInterestFragment.startVisitTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Counterpart of startVisitTime for the same current page, with the same exception handling.
	 */
	public void finishVisitTime() {
		try {
			PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
			TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, pagerAdapter.getCurrentIndex());
			tabletPointOfInterestFragment.finishVisitTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*****************************************************************************************/
	/*************************** METODOS DE CARGA DE IMAGENES ********************************/
	/*****************************************************************************************/
	
	private class ThumbLoaderTask extends AsyncTask<String, Void, Void> {
		
		private final WeakReference<ImageView> imageViewReference;
		private Bitmap bitmap;
		
		public ThumbLoaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// Downloaded images are cached in private storage under their image name, so a
				// later cell with the same name decodes the local file.
				File filePath = activity.getFileStreamPath(params[0]);
				if (filePath.exists()) {
					bitmap = BitmapFactory.decodeFile(filePath.toString());
				} else {
					String imageFormat;
					float screenDensity = getResources().getDisplayMetrics().density;
					// Chooses the requested size by screen density: below 1.5 the smallest, from
					// 1.5 up to 2.0 the middle, 2.0 and above the largest.
					if (screenDensity < 1.5F) {
						imageFormat = "420x234";
					} else if (screenDensity >= 1.5F && screenDensity < 2.0F) {
						imageFormat = "561x313";
					} else {
						imageFormat = "625x349";
					}
					String imageUrl = URLManager.getInstance().getImage2(imageFormat, params[0]);
					
					try {
				        URL url = new URL(imageUrl);
				        URLConnection connection = url.openConnection();
	                    // Only the connect step has the 12-second timeout; reads use the
	                    // connection's default.
	                    connection.setConnectTimeout(12000);
			            connection.connect();
			            
			            // download the file
			            InputStream input = new BufferedInputStream(connection.getInputStream());
			            OutputStream output = activity.openFileOutput(params[0], Activity.MODE_PRIVATE);

			            // Copies in 1 KB chunks until read returns -1 at end of stream.
			            byte data[] = new byte[1024];
			            int count;
			            while ((count = input.read(data)) != -1) {
			            	output.write(data, 0, count);
			            }

			            output.flush();
			            output.close();
			            input.close();
			            
			            File filePath2 = activity.getFileStreamPath(params[0]);
						if (filePath2.exists()) {
							bitmap = BitmapFactory.decodeFile(filePath2.toString());
						}
				        
					} catch (Exception e) {
						// On any download failure the partial file is deleted so it is not later
						// decoded as a cached image. The image is then decoded straight from a new
						// stream; errors there reach the outer catch.
						File filePath2 = activity.getFileStreamPath(params[0]);
						if (filePath2.exists()) {
							filePath2.delete();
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
		protected void onPostExecute(Void voids) {
			try {
				if (bitmap != null) {
					final ImageView imageView = imageViewReference.get();
					if (imageView != null) {
						imageView.setImageBitmap(bitmap);
						View parentView = (View) imageView.getParent();
						int index = pointsOfInterestLayout.indexOfChild(parentView);
						thumbs.add(index, bitmap);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/*****************************************************************************************/
	/************************* ANIMACIONES DE SUBCATEGORIAS **********************************/
	/*****************************************************************************************/
	
	private void showSubcategories() {
		if (subcategoriesScrollView.getVisibility() != ScrollView.VISIBLE) {
			subcategoriesScrollView.setVisibility(ScrollView.VISIBLE);
			TranslateAnimation translateAnimation = new TranslateAnimation(
					Animation.ABSOLUTE , 0,
					Animation.ABSOLUTE , 0,
					Animation.RELATIVE_TO_SELF , -1,
					Animation.RELATIVE_TO_SELF , 0);
			translateAnimation.setDuration(200);
			subcategoriesScrollView.startAnimation(translateAnimation);
			ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, -1.0f, Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setDuration(200);
			scaleAnimation.setFillAfter(true);
			subcategoryArrowImageView.startAnimation(scaleAnimation);
		}
	}
	
	/**
	 * Accepts a null runnable for a plain toggle. If the list is already INVISIBLE the runnable is
	 * posted at once. Otherwise the list slides up, is made INVISIBLE at the end, and only then is
	 * the runnable posted. The arrow is scaled back upright.
	 */
	private void hideSubcategories(final Runnable runnable) {
		if (subcategoriesScrollView.getVisibility() == ScrollView.INVISIBLE) {
			subcategoriesScrollView.post(runnable);
		} else {
			TranslateAnimation translateAnimation = new TranslateAnimation(
					Animation.ABSOLUTE , 0,
					Animation.ABSOLUTE , 0,
					Animation.RELATIVE_TO_SELF , 0,
					Animation.RELATIVE_TO_SELF , -1);
			translateAnimation.setDuration(200);
			translateAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					subcategoriesScrollView.setVisibility(ScrollView.INVISIBLE);
					subcategoriesScrollView.post(runnable);
				}
			});
			subcategoriesScrollView.startAnimation(translateAnimation);
			ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.0f, -1.0f, 1.0f, Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setDuration(200);
			scaleAnimation.setFillAfter(true);
			subcategoryArrowImageView.startAnimation(scaleAnimation);
		}
	}
}
