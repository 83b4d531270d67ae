/*
 * Shows a category's points of interest as a paged list under a map, with a drop-down selector
 * that filters by subcategory or route and an optional gallery child fragment that can replace the
 * list. onCreate loads the category, keeps the subcategories that have points, appends the
 * category's routes and sorts everything by position. onCreateView wires the views, adds the map
 * child fragment and posts a runnable that selects an entry once layout heights are known.
 * Selection goes through selectSubcategory to filterPointsOfInterest, which builds, orders and
 * highlights pointsOfInterest. fillPointsOfInterestList then builds rows in two AsyncTasks whose
 * results are merged into the layout by index tag. Shared fields such as allIncluded,
 * selectedSubcategoryIndex, pagesLoaded, isMapExpanded and isListUp drive both the selector index
 * mapping and the margin-based list and map animations.
 */
package com.quadedor.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.quadedor.GoogleMapFragment;
import com.quadedor.R;
import com.quadedor.data.Category;
import com.quadedor.data.PointOfInterest;
import com.quadedor.data.Route;
import com.quadedor.database.CityContentManager;
import com.quadedor.manager.StyleManager;
import com.quadedor.manager.StyleManager.TypefacesType;
import com.quadedor.manager.QuadedorLocationManager;
import com.quadedor.util.ActionSender;
import com.quadedor.util.listeners.GoogleMapMarkerSelectorClickListener;
import com.quadedor.util.listeners.SubCategoryRowOnTouchListener;
import com.quadedor.util.views.CategoryScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryFragment extends QuadedorFragment implements ScrollableFragment, FavoritableFragment {

	protected static final String TAG = "CategoryFragment";

	/**
	 * Renders the first screenful of rows for a new list; it is cancelled and replaced on each new
	 * list and cancelled again on detach.
	 */
	public PointOfInterestAdderTask pointTasks1;
	/**
	 * Renders the remaining rows of the current 20-item page, or a whole later page when paging.
	 */
	public PointOfInterestAdderTask pointTasks2;
	
	/**
	 * Height of the map expander button, read after layout; the list offset below the map and the
	 * map padding are computed from it.
	 */
	private int listTopMargin;
	/**
	 * Index of the chosen row in the selector layout; when allIncluded is true, 0 is the All row
	 * and subcategory i sits at index i + 1.
	 */
	private int selectedSubcategoryIndex;
	/**
	 * True when an All row is placed first in the selector; onCreate sets it only if some
	 * subcategory has points and the category does not hide All.
	 */
	private boolean allIncluded;
	private boolean isMapExpanded;
	private boolean isGalleryShown;
	private boolean isListUp;
	/**
	 * Guards bottom-reached paging: loadPage sets it and each adder task's onPostExecute clears
	 * it.
	 */
	private boolean loadingPage;
	/**
	 * Number of 20-item pages requested for the current list; filterPointsOfInterest resets it to
	 * 0 and fillPointsOfInterestList increments it.
	 */
	private int pagesLoaded;
	/**
	 * Set when a fresh list starts, so the first adder task to finish removes the old rows before
	 * inserting its own.
	 */
	private boolean clearList;

	private Category category;
	private RelativeLayout mainLayout;
	private RelativeLayout subcategoryLayout;
	private TextView activeSubcategoryTextView;
	private ImageView subcategoryArrowImageView;	
	private ScrollView subcategoriesScrollView;
	private LinearLayout pointsOfInterestLayout;
	private Button mapExpanderButton;
	/**
	 * Selector entries: subcategories that have points, then routes, or the category itself when
	 * both are empty, sorted by position.
	 */
	private ArrayList<Category> subcategories;
	/**
	 * Points shown for the current selection, in display order; row i of pointsOfInterestLayout is
	 * expected to match element i.
	 */
	private ArrayList<PointOfInterest> pointsOfInterest;
	private FrameLayout galleryFragmentLayout;
	private FrameLayout mapFragmentLayout;
	private CategoryGalleryFragment categoryGalleryFragment;
	private GoogleMapFragment googleMapFragment;
	private CategoryScrollView categoryScrollView;
	private SubCategoryRowOnTouchListener subCategoryRowOnTouchListener;
	private ImageButton closeMapButton;
	
	@Override
	protected void requestToolbarTitle() {
		// The title is the category name in upper case; a NullPointerException, such as one from a
		// missing category or name, is swallowed and no title is set.
		try {
			setToolbarTitle(category.getName().toUpperCase(), QuadedorNavigationToolbar.ANIMATION.NONE);
		} catch (NullPointerException e) {
			
		}
	}

	@Override
	public void onDetach() {
		// Cancelling both tasks stops further row building once the fragment leaves its activity;
		// a cancelled AsyncTask gets onCancelled instead of onPostExecute, so its rows are never
		// inserted.
		if(pointTasks1 != null)
			pointTasks1.cancel(true);
		if(pointTasks2 != null)
			pointTasks2.cancel(true);
		super.onDetach();
	}
	
	@Override
	public boolean onBackPressed() {
		// Returns true (consumed) only when the map was expanded and has just been contracted;
		// otherwise it returns false and the back press continues.
		boolean propagateEvent = true;
		if(isMapExpanded) {
			propagateEvent = false;
			contractMap();
		}		
		return !propagateEvent;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// While the map is expanded, the top bar is returned to the state expandMap leaves it in
		// when this fragment is shown again, and to the contractMap state when it is hidden.
		if(hidden == false && isMapExpanded == true)
			activity.navigationFragment.animateTopBar(false);
		else if(hidden == true && isMapExpanded == true)
			activity.navigationFragment.animateTopBar(true);
	}

	@Override
	protected void requestToolbarRightIcon() {
		// With the gallery shown, searchable categories get a search button and other categories
		// get a list button that hides the gallery; with the list shown, the button opens the
		// gallery.
		if (isGalleryShown()) {
			if(category.isSearchable()) {
				setToolbarRightButton(R.drawable.button_footer_search_pressed, new OnClickListener() {
					@Override
					public void onClick(View v) {
						searchByCategory();
					}
				});
			}else {
				setToolbarRightButton(R.drawable.button_list, new OnClickListener() {
					@Override
					public void onClick(View v) {
						hideGallery();
					}
				});
			}
		} else {
			setToolbarRightButton(R.drawable.button_gallery, new OnClickListener() {
				@Override
				public void onClick(View v) {
					showGallery();
				}
			});
		}
	}

	private void searchByCategory() {
		activity.showInstantSearch(category);
	}

	@Override
	protected void requestToolbarLeftIcon() {
		setToolbarLeftBackButton();
	}

	@Override
	protected void requestToolbarColor() {
		setToolbarDefaultColor();
	}

	@Override
	protected void requestRequestedOrientation() {
		// The screen is locked to portrait.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param categoryId
	 * @return A new instance of fragment CategoryFragment.
	 */
	public static CategoryFragment newInstance(int categoryId) {
		CategoryFragment fragment = new CategoryFragment();
		// A newly constructed fragment normally has no arguments yet, so a one-entry Bundle is
		// created.
		Bundle args = fragment.getArguments();
		if (args == null) {
			args = new Bundle(1);
		}
		// The id is stored as a string because onCreate reads it with getString and passes it on
		// as a string id to CityContentManager.
		args.putString("categoryId", "" + categoryId);
		fragment.setArguments(args);
		return fragment;
	}

	public int getPagesLoaded() {
		return pagesLoaded;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		selectedSubcategoryIndex = 0;
		isMapExpanded = false;
		isGalleryShown = false;
		// With no arguments the id stays empty and the lookups below run with that id.
		String categoryId = "";
		Bundle bundle = getArguments();
		if (bundle != null) {
			categoryId = bundle.getString("categoryId");
		}
		category = CityContentManager.getCategoryById(categoryId, activity);

		subcategories = CityContentManager.getCategoriesByParentId(categoryId, activity);
		// Subcategories without points are dropped so the selector never offers an empty filter;
		// removal goes through the iterator to avoid ConcurrentModificationException.
		Iterator<Category> subcategoryIterator = subcategories.iterator();
		while(subcategoryIterator.hasNext()) {
			Category cat = subcategoryIterator.next();
			if(CityContentManager.getPointsOfInterestByCategoryId("" + cat.getId(), activity).size() == 0)
				subcategoryIterator.remove();
		}
		
		// allIncluded is decided before routes are appended, so routes on their own never produce
		// an All row.
		this.allIncluded = subcategories.size() > 0;
		
		if (category.hideAll())
			allIncluded = false;
		// Routes join the selector as entries of the same list and are told apart later with
		// instanceof Route.
		subcategories.addAll(CityContentManager.getRoutesByCategoryId(categoryId,activity));
		// A category without subcategories or routes lists its own points.
		if (subcategories.isEmpty())
			subcategories.add(category);
		// Ascending by getPosition(); for example, positions 3, 1, 2 become 1, 2, 3.
		Collections.sort(subcategories, new Comparator<Category>() {
			@Override
			public int compare(Category lhs, Category rhs) {
				return lhs.getPosition() - rhs.getPosition();
			}
		});
	}
	
	public boolean isGalleryShown() {
		return isGalleryShown;
	}

	public boolean isListUp() {
		return isListUp;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_category, container, false);
		
		// The view lookups run only when inflation returned a layout.
		if(mainLayout != null) {
			subcategoryLayout = (RelativeLayout) mainLayout.findViewById(R.id.relativeLayoutSubcategory);
			activeSubcategoryTextView = (TextView) mainLayout.findViewById(R.id.textViewActiveSubcategory);
			subcategoryArrowImageView = (ImageView) mainLayout.findViewById(R.id.imageViewSubcategoryArrow);
			subcategoriesScrollView = (ScrollView) mainLayout.findViewById(R.id.scrollViewSubcategories);
			categoryScrollView = (CategoryScrollView) mainLayout.findViewById(R.id.customScrollView);
			mapFragmentLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayoutMapCategory);
			mapExpanderButton = (Button) mainLayout.findViewById(R.id.buttonMapExpander);
			pointsOfInterestLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutListPoi);
			galleryFragmentLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayoutGallery);
			closeMapButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonCloseMap);
		}

		// The selector reacts to taps only when there is a choice, meaning more than one entry or
		// an All row; otherwise the arrow is hidden and taps do nothing.
		if(subcategories == null || subcategories.size() > 1 || allIncluded) {
			subcategoryLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(subcategoriesScrollView.getVisibility() == View.VISIBLE) {
						hideSubcategories();
					}else {
						showSubcategories();
					}
				}
			});
		} else {
			subcategoryArrowImageView.setVisibility(View.GONE);
			subcategoryLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}

		closeMapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				contractMap();
			}
		});
		
		StyleManager.getInstance().setFont(TypefacesType.LTStd, activeSubcategoryTextView);
		
		
        categoryScrollView.setFollowingView(mapFragmentLayout);
        // When the list scrolls to its bottom, the next page is requested unless one is already
        // loading.
        categoryScrollView.setBottomReachedAction(new Runnable() {
			@Override
			public void run() {
				if(!loadingPage)
					loadPage();
			}
		});
        
		// Selector rows are built before any selection, so indexOfChild in their click handlers
		// yields the same index space as selectedSubcategoryIndex.
		fillSubcategoriesList();

		googleMapFragment = GoogleMapFragment.newInstance(true);
	
		// The map fragment lives in mapFragmentLayout as a child fragment of this one.
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		fragmentTransaction.add(mapFragmentLayout.getId(), googleMapFragment);
		fragmentTransaction.commit();
		
		mapExpanderButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				expandMap();
			}
		});
		
		int slideWidth = 0;
		// Width in pixels of the slide background bitmap, handed to the row touch listener; it
		// stays 0 if the drawable is not loaded.
		BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.slide_background);
		if (drawable != null) {
			Bitmap bitmap = drawable.getBitmap();
			slideWidth = bitmap.getWidth();
		}
		subCategoryRowOnTouchListener = new SubCategoryRowOnTouchListener(slideWidth);

		// Workaround to wait until the layout is fully loaded before doing anything
		Runnable selectAll = new Runnable() {
			@Override
			public void run() {				
				// listTopMargin takes the expander button's height, and the list and map offset
				// computations that follow depend on it.
				listTopMargin = mapExpanderButton.getHeight();
				googleMapFragment.setOnMarkerClickListener(new GoogleMapMarkerSelectorClickListener(activity, googleMapFragment));
				googleMapFragment.setInfoWindowAdapter(getLayoutInflater(null));
				// Categories configured to show the gallery start in gallery mode.
				// executePendingTransactions makes the gallery exist before selectSubcategory
				// below chooses between the gallery and the list. commitAllowingStateLoss lets
				// this delayed commit run even if state was saved in the meantime.
				if(CityContentManager.getCategoryById(getArguments().getString("categoryId"), activity).getShowGallery()) {
					isGalleryShown = true;
					requestToolbarRightIcon();

					categoryGalleryFragment = CategoryGalleryFragment.newInstance(false);
					categoryGalleryFragment.setCategoryFragment(CategoryFragment.this);

					FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
					fragmentTransaction.add(galleryFragmentLayout.getId(), categoryGalleryFragment);
					fragmentTransaction.commitAllowingStateLoss();
					getChildFragmentManager().executePendingTransactions();
				}
				// On first display this selects index 0, which is the All row when present and the
				// first entry otherwise.
				selectSubcategory(selectedSubcategoryIndex);
			}
		};
		
		mapFragmentLayout.post(selectAll);
		
		return mainLayout;
	}

	public void animateCloseMapButton(final boolean fadeOut) {
		AlphaAnimation closeMapButtonAnimation;
		// Fades the close-map button over 350 ms. It becomes VISIBLE when a fade-in starts and
		// INVISIBLE only when a fade-out ends, so it stays visible while fading.
		if(fadeOut) {
			closeMapButtonAnimation = new AlphaAnimation(1, 0);
		}else {
			closeMapButtonAnimation = new AlphaAnimation(0, 1);
		}
		closeMapButtonAnimation.setDuration(350);
		closeMapButtonAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				if(!fadeOut)
					closeMapButton.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(fadeOut)
					closeMapButton.setVisibility(View.INVISIBLE);
			}
		});
		closeMapButton.startAnimation(closeMapButtonAnimation);
	}
	
	private void fillSubcategoriesList() {
		// Rows are added in selector index order: the All row first when allIncluded is true, then
		// one row per entry of subcategories.
		LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategories);

		if (allIncluded) {
			View subcategoryRow = activity.getLayoutInflater().inflate(R.layout.row_subcategory, subcategoriesLayout, false);
			TextView subcategoryNameTextView = (TextView) subcategoryRow.findViewById(R.id.textViewSubcategoryName);
			StyleManager.getInstance().setFont(TypefacesType.LTStd, subcategoryNameTextView);

			subcategoryNameTextView.setText(getResources().getString(R.string.all));
			subcategoryRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row's position in its parent is its selector index, so the handler needs
					// no captured index.
					LinearLayout parentLayout = (LinearLayout) v.getParent();
					int viewIndex = parentLayout.indexOfChild(v);
					selectSubcategory(viewIndex);
				}
			});
			subcategoriesLayout.addView(subcategoryRow);
		}

		for (Category category : subcategories) {
			View subcategoryRow = activity.getLayoutInflater().inflate(R.layout.row_subcategory, subcategoriesLayout, false);
			TextView subcategoryNameTextView = (TextView) subcategoryRow.findViewById(R.id.textViewSubcategoryName);
			StyleManager.getInstance().setFont(TypefacesType.LTStd, subcategoryNameTextView);
			subcategoryNameTextView.setText(category.getName());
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

	private void selectSubcategory(int subcategoryIndex) {		
		// Each selection starts from the top of whichever view is showing.
		scrollListUp();

        selectedSubcategoryIndex = subcategoryIndex;
		
		hideSubcategories();
		
		// Label mapping: with All at index 0 the label shows the filter text, and an index i > 0
		// maps to subcategories[i - 1], so index 2 shows the second entry.
		if (allIncluded) {
			if(selectedSubcategoryIndex == 0) {
				activeSubcategoryTextView.setText(getResources().getString(R.string.filter_results));
			}else {
				activeSubcategoryTextView.setText(subcategories.get(subcategoryIndex - 1).getName());
			}
		} else {
			activeSubcategoryTextView.setText(subcategories.get(subcategoryIndex).getName());
		}

		// The rest runs 300 ms later, after the 200 ms selector hide animation has had time to
		// finish.
		subcategoriesScrollView.postDelayed(new Runnable() {
			@Override
			public void run() {			
				// Hides the chosen row in the selector so it is not offered again and shows every
				// other row.
				hideSubcategoryRow(selectedSubcategoryIndex);
				subCategoryRowOnTouchListener.setExpanded(false);
				// The list path is taken unless a gallery exists and is showing. The gallery path
				// resolves the index to a category with the same rule as the list path, fills the
				// gallery and logs a search action for it.
				if (categoryGalleryFragment == null || !isGalleryShown) {
					filterPointsOfInterest(selectedSubcategoryIndex);
				} else {
					Category category;
					if (allIncluded && selectedSubcategoryIndex == 0) {
						// For the All row, the category is the parent of the first entry.
						String parentId = String.valueOf(subcategories.get(selectedSubcategoryIndex).getParentId());
						category = CityContentManager.getCategoryById(parentId, activity);
					} else if(allIncluded) {
						category = subcategories.get(selectedSubcategoryIndex - 1);		
					} else {
						category = subcategories.get(selectedSubcategoryIndex);
					}
					categoryGalleryFragment.fillGallery(category);
					sendSearchAction(category.getId());
				}
			}
		}, 300);
	}

	private void hideSubcategoryRow(int textViewIndex) {
		LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategories);
		// Shows every row except the one at textViewIndex; an index of -1 or one past the end
		// shows them all.
		for (int i = 0; i < subcategoriesLayout.getChildCount(); i++) {
			View subcategoryRow = subcategoriesLayout.getChildAt(i);
			if (i == textViewIndex) {
				subcategoryRow.setVisibility(View.GONE);
			} else {
				subcategoryRow.setVisibility(View.VISIBLE);
			}
		}
	}

	private void filterPointsOfInterest(int childIndex) {
		// The previous list is emptied in place before a new list is assigned below.
		if (pointsOfInterest != null) {
			pointsOfInterest.clear();
		}

		Category filterCategory;
		// All row: collects the points of every non-route entry, so routes add nothing to All, and
		// the parent of the first entry supplies the ordering, highlights and logged id.
		if (allIncluded && childIndex == 0) {
			String parentId = String.valueOf(subcategories.get(0).getParentId());
			filterCategory = CityContentManager.getCategoryById(parentId, activity);	
			pointsOfInterest = new ArrayList<PointOfInterest>();
			for(Category cat : subcategories) {
				if(cat instanceof Route)
					continue;
				
				pointsOfInterest.addAll(CityContentManager.getPointsOfInterestByCategoryId("" + cat.getId(), activity));
			}
		} else {
			if (allIncluded) {
				filterCategory = subcategories.get(childIndex - 1);
			} else {
				filterCategory = subcategories.get(childIndex);
			}
			// A route lists its points in the route's own id order, looking each one up by id.
			if(filterCategory instanceof Route) {
				pointsOfInterest = new ArrayList<PointOfInterest>();
				ArrayList<String> pointsOfInterestIds = ((Route) filterCategory).getPointsOfInterestIds();
				for(String poiId : pointsOfInterestIds) {
					pointsOfInterest.add(CityContentManager.getPointOfInterestById(poiId, activity));
				}	
			}else {
				pointsOfInterest = CityContentManager.getPointsOfInterestByCategoryId("" + filterCategory.getId(), activity);
			}
		}
	
		sendSearchAction(filterCategory.getId());
		
		// Order codes: 0 sorts by distance, 1 alphabetically and 2 by position; any other value
		// keeps the order as fetched.
		if(filterCategory.getPointsOrder() == 0)
			pointsOfInterest = PointOfInterest.orderPointsOfInterestByDistance(pointsOfInterest);
		else if(filterCategory.getPointsOrder() == 1)
			pointsOfInterest = PointOfInterest.orderPointsOfInterestAlphabetically(pointsOfInterest);
		else if(filterCategory.getPointsOrder() == 2)
			pointsOfInterest = PointOfInterest.orderPointsOfInterestByPosition(pointsOfInterest);

		
		// Highlighted ids are moved to the front, walking from the last id back so the first
		// listed id ends up first. For example, "7,3" moves 3 and then 7, giving 7, 3, and the
		// rest. Ids with no matching point are skipped, and the break right after the move stops
		// the for-each on the list it just changed.
		if(filterCategory.getHighlighted().length() > 0) {
			String[] highlighted = filterCategory.getHighlighted().split(",");
			for(int i = highlighted.length - 1; i >= 0; i--) {
				for(PointOfInterest pointOfInterest : pointsOfInterest) {
					if(highlighted[i].equals(String.valueOf(pointOfInterest.getId()))) {
						pointsOfInterest.remove(pointOfInterest);
						pointsOfInterest.add(0, pointOfInterest);
						break;
					}
				}
			}
		}
		
		// A point counts as located only if both coordinates are non-zero; hideMap on the screen's
		// category keeps this false.
		boolean hasLatitudeAndLongitude = false;
		if(!category.hideMap())
			for(PointOfInterest poi : pointsOfInterest) {
				if(poi.getLatitude() != 0 && poi.getLongitude() != 0) {
					hasLatitudeAndLongitude = true;
					break;
				}
			}
		
		// Paging restarts, so fillPointsOfInterestList treats the next call as the first page.
		pagesLoaded = 0;
		
		// With the map expanded and a located point, the list first slides down and its rows are
		// built 500 ms later; otherwise the rows are built at once.
		if(isMapExpanded && hasLatitudeAndLongitude) {
			animateList(true);
			mainLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					fillPointsOfInterestList();
				}
			}, 500);
		}else {
			fillPointsOfInterestList();
		}

		// Markers and map centring use the complete list right away, even though rows are still
		// being built in the background.
		googleMapFragment.setMapMarkers(pointsOfInterest);
		centerPointsOfInterestOnMap(isMapExpanded);

		// A route also has its path drawn on the map in the route colour.
		if (filterCategory instanceof Route) {
			googleMapFragment.drawRoute(((Route) filterCategory).getPath(), getResources().getColor(R.color.route_color));
		}
	}
	
	private void animateList(boolean down) {
		// Moves the list between its lowered state (isListUp false) and its raised state (isListUp
		// true). New margins are applied immediately and a translation runs from the old offset
		// back to zero, so the view appears to slide. A call that matches the current state only
		// makes the list visible.
		categoryScrollView.setVisibility(View.VISIBLE);
		if(down && isListUp) {
			TranslateAnimation translateAnimation;
			if(isMapExpanded)
				translateAnimation = new TranslateAnimation(
						TranslateAnimation.ABSOLUTE, 0f, //from xDelta
				        TranslateAnimation.ABSOLUTE, 0f, //to xDelta
				        TranslateAnimation.ABSOLUTE, -mapFragmentLayout.getHeight() + subcategoryLayout.getHeight() + (int) (getResources().getDimension(R.dimen.top_bar_height) * 0.2f), //from yDelta
				        TranslateAnimation.ABSOLUTE, 0.f  //to yDelta
				        );
			else
				translateAnimation = new TranslateAnimation(
						TranslateAnimation.ABSOLUTE, 0f, //from xDelta
						TranslateAnimation.ABSOLUTE, 0f, //to xDelta
						TranslateAnimation.ABSOLUTE, -listTopMargin + subcategoryLayout.getHeight(), //from yDelta
						TranslateAnimation.ABSOLUTE, 0.f  //to yDelta
						);
			
			translateAnimation.setDuration(300);
			translateAnimation.setInterpolator(new DecelerateInterpolator());
			translateAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) categoryScrollView.getLayoutParams();
					if (layoutParams != null) {
						if(isMapExpanded) {
							layoutParams.topMargin = mapFragmentLayout.getHeight();
							categoryScrollView.setVisibility(View.GONE);
						}
						layoutParams.bottomMargin = 0;
						categoryScrollView.setLayoutParams(layoutParams);
					}
				}
			});
				
			categoryScrollView.startAnimation(translateAnimation);
			
			// Margins change right after the animation starts; the translation covers the jump
			// visually.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) categoryScrollView.getLayoutParams();
			if(layoutParams != null) {
				if(isMapExpanded)
					layoutParams.topMargin = mapFragmentLayout.getHeight() - listTopMargin;
				else
					layoutParams.topMargin = (int) getResources().getDimension(R.dimen.top_bar_height);
				layoutParams.bottomMargin = -mapFragmentLayout.getHeight();
				categoryScrollView.setLayoutParams(layoutParams);
			}
			// Lowering the list over an expanded map fades the close-map button in.
			if(isMapExpanded)
				animateCloseMapButton(false);
			isListUp = false;
		}else if(!down && !isListUp) {
			TranslateAnimation translateAnimation;
			if(isMapExpanded)
				translateAnimation = new TranslateAnimation(
						TranslateAnimation.ABSOLUTE, 0f, //from xDelta
				        TranslateAnimation.ABSOLUTE, 0f, //to xDelta
				        TranslateAnimation.ABSOLUTE, mapFragmentLayout.getHeight() - (int) (getResources().getDimension(R.dimen.top_bar_height) * 0.2f) - subcategoryLayout.getHeight(), //from yDelta
				        TranslateAnimation.ABSOLUTE, 0.f  //to yDelta
				        );
			else
				translateAnimation = new TranslateAnimation(
						TranslateAnimation.ABSOLUTE, 0f, //from xDelta
						TranslateAnimation.ABSOLUTE, 0f, //to xDelta
						TranslateAnimation.ABSOLUTE, listTopMargin - subcategoryLayout.getHeight(), //from yDelta
						TranslateAnimation.ABSOLUTE, 0.f  //to yDelta
						);
			translateAnimation.setDuration(300);
			translateAnimation.setInterpolator(new DecelerateInterpolator());
			
			categoryScrollView.startAnimation(translateAnimation);
			
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) categoryScrollView.getLayoutParams();
			if(layoutParams != null) {
				if(isMapExpanded)
					layoutParams.topMargin = -listTopMargin + (int) (getResources().getDimension(R.dimen.top_bar_height) * 0.2f) + subcategoryLayout.getHeight();
				else
					layoutParams.topMargin = (int) getResources().getDimension(R.dimen.top_bar_height) + subcategoryLayout.getHeight() - listTopMargin;
				categoryScrollView.setLayoutParams(layoutParams);
			}
			
			// Raising the list over an expanded map fades the close-map button out.
			if(isMapExpanded)
				animateCloseMapButton(true);
			isListUp = true;
		}
	}

	public void fillPointsOfInterestList() {
		// Builds one page of rows. On the first page, one task renders just enough rows to fill
		// the visible area and a second task renders the rest of the first 20. Later pages build
		// items 20·n to 20·n + 19. pagesLoaded is incremented at the end.
		categoryScrollView = (CategoryScrollView)mainLayout.findViewById(R.id.customScrollView);
		// The nominal map height is 300 dp and each row is taken as 68 dp, both converted to
		// pixels.
		int mapHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
		int ITEM_LAYOUT_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, getResources().getDisplayMetrics());
		
		int loadingHeight;
		RelativeLayout loadingLayout = (RelativeLayout)mainLayout.findViewById(R.id.relativeLayoutLoading);
		ViewGroup.LayoutParams loadingLayoutParams = loadingLayout.getLayoutParams();
		loadingHeight = loadingLayout.getLayoutParams().height;
		
		int listHeight;
		if(isMapExpanded) {
			listHeight = mapFragmentLayout.getHeight() - (int) (getResources().getDimension(R.dimen.top_bar_height) * 0.2f) + (mapHeight - subcategoryLayout.getHeight());
		}else
			listHeight = mapFragmentLayout.getHeight() - (int) getResources().getDimension(R.dimen.top_bar_height);
		
		// With the map hidden, only the selector's height is kept clear above the list.
		if(category.hideMap())
			mapHeight = subcategoryLayout.getHeight();
		
		// Rows needed to fill the space between the list top and the top bar, rounded up: a 1000
		// px map frame, a 120 px margin, an 80 px top bar and 136 px rows give ceil(800 / 136) =
		// 6.
		int itemsInRealHeight = (int) Math.ceil((float) (mapFragmentLayout.getHeight() - listTopMargin - getResources().getDimension(R.dimen.top_bar_height))/ITEM_LAYOUT_HEIGHT);		
		// When the rows and the loading footer are shorter than the space left under the map, the
		// footer is stretched to fill it. For example, a 900 px gap with 3 rows of 136 px gives a
		// 492 px footer; otherwise the footer keeps its own height.
		if(pointsOfInterest.size() * ITEM_LAYOUT_HEIGHT + loadingHeight < listHeight - mapHeight)
			loadingLayoutParams.height = listHeight - mapHeight - pointsOfInterest.size() * ITEM_LAYOUT_HEIGHT;
		else
			loadingLayoutParams.height = loadingHeight;
		
		int realIndex = 0;
		
		if(pagesLoaded == 0) {
			// Tasks from an earlier list are cancelled so their rows do not land in the new one.
			if(pointTasks1 != null)
				pointTasks1.cancel(true);
			if(pointTasks2 != null)
				pointTasks2.cancel(true);
			ArrayList<PointOfInterest> firstPoints = new ArrayList<PointOfInterest>(itemsInRealHeight);
			// Takes the first itemsInRealHeight points; if that count is 0, the size check never
			// matches and every point goes to the first task.
			for (PointOfInterest pointOfInterest : pointsOfInterest) {
				firstPoints.add(pointOfInterest);
				if(firstPoints.size() == itemsInRealHeight)
					break;
			}
	
			pointTasks1 = new PointOfInterestAdderTask(pointsOfInterestLayout, 0, firstPoints);
			pointTasks1.execute();
			realIndex = firstPoints.size();
			// Whichever first-page task finishes first clears the old rows.
			clearList = true;
		}else {
			// Later pages start at 20 · pagesLoaded, so after 2 pages items 40 to 59 are built.
			realIndex = 20 * pagesLoaded;
		}
				
		// On the first page this covers items realIndex to 19; with 6 rows in the first task, the
		// second builds rows 6 to 19. If the first task took 20 or more rows, this slice is empty.
		int iterateTo = Math.min(20 * (pagesLoaded + 1), pointsOfInterest.size());
		ArrayList<PointOfInterest> pointOfInterestList = new ArrayList<PointOfInterest>();
		for(int i = realIndex; i < iterateTo; i++) {
			PointOfInterest point = pointsOfInterest.get(i);
			pointOfInterestList.add(point);
		}
		pointTasks2 = new PointOfInterestAdderTask(pointsOfInterestLayout, realIndex, pointOfInterestList);
		pointTasks2.execute();
		pagesLoaded++;
	}
	
	public Category getSelectedCategory() {
		// Maps selectedSubcategoryIndex to a category with the selector's rule: All gives the
		// parent of the first entry, and any other index gives the entry at that index, shifted by
		// one when All is present.
		Category selectedCategory;
		if(allIncluded && selectedSubcategoryIndex == 0) {
			int parentId = subcategories.get(selectedSubcategoryIndex).getParentId();
			selectedCategory = CityContentManager.getCategoryById(String.valueOf(parentId), activity);	
		}else if(allIncluded) {
			selectedCategory = subcategories.get(selectedSubcategoryIndex - 1);
		}else {
			selectedCategory = subcategories.get(selectedSubcategoryIndex);
		}
		return selectedCategory;
	}
	
	@Override
	public void scrollListUp() {
		// Scrolls the gallery when it is shown and the list scroll view otherwise.
		if(isGalleryShown)
			categoryGalleryFragment.scrollGalleryUp();
		else
			categoryScrollView.smoothScrollTo(0, 0);
	}

	public void expandMap() {
		// Expands the map: it hides the expander, moves the selector up by 80 % of the top bar
		// height, hides the top bar, fades in the close button and slides the list off the map
		// before hiding it. The map is then re-centred with expanded padding.
		mapExpanderButton.setVisibility(View.GONE);
		float topMargin = getResources().getDimension(R.dimen.top_bar_height) * 0.8f;
		
		TranslateAnimation selectorTranslateAnimation = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, 0f, //from xDelta
				TranslateAnimation.ABSOLUTE, 0f, //to xDelta
				TranslateAnimation.ABSOLUTE, topMargin, //from yDelta
				TranslateAnimation.ABSOLUTE, 0.f  //to yDelta
				);
		selectorTranslateAnimation.setDuration(350);
		selectorTranslateAnimation.setInterpolator(new LinearInterpolator());
		
		subcategoryLayout.startAnimation(selectorTranslateAnimation);
		RelativeLayout.LayoutParams selectorScrollViewLayoutParams = (RelativeLayout.LayoutParams) subcategoryLayout.getLayoutParams();
		if(selectorScrollViewLayoutParams != null) {
            // The margin drops by the same amount the animation starts from, so the selector
            // appears to move up smoothly from its old place.
            selectorScrollViewLayoutParams.topMargin -= (int) topMargin;
		}
		
		activity.navigationFragment.animateTopBar(false);
		
		animateCloseMapButton(false);
		
		// The start offset subtracts the current scroll, so the list begins its slide from where
		// it sits on screen.
		TranslateAnimation translateAnimation = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, 0f, //from xDelta
				TranslateAnimation.ABSOLUTE, 0f, //to xDelta
				TranslateAnimation.ABSOLUTE, -mapFragmentLayout.getHeight() + listTopMargin + getResources().getDimension(R.dimen.top_bar_height) - categoryScrollView.getScrollY(), //from yDelta
				TranslateAnimation.ABSOLUTE, 0.f  //to yDelta
				);
		translateAnimation.setDuration(350);
		translateAnimation.setInterpolator(new LinearInterpolator());		
		translateAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				RelativeLayout.LayoutParams categoryScrollViewLayoutParams = (RelativeLayout.LayoutParams) categoryScrollView.getLayoutParams();
				if (categoryScrollViewLayoutParams != null) {
					categoryScrollViewLayoutParams.topMargin = mapFragmentLayout.getHeight();
					categoryScrollViewLayoutParams.bottomMargin = 0;
					categoryScrollView.setLayoutParams(categoryScrollViewLayoutParams);
					
					categoryScrollView.setVisibility(View.GONE);
				}
				// After the slide, the scroll is reset and the inner list's top margin returns to
				// listTopMargin, undoing the scroll compensation applied below.
				categoryScrollView.scrollTo(0, 0);
				RelativeLayout.LayoutParams pointsOfInterestLayoutParams = (RelativeLayout.LayoutParams) pointsOfInterestLayout.getLayoutParams();
				if(pointsOfInterestLayoutParams != null) 
					pointsOfInterestLayoutParams.topMargin = listTopMargin;
			}
		});
			
		categoryScrollView.startAnimation(translateAnimation);
		RelativeLayout.LayoutParams categoryScrollViewLayoutParams = (RelativeLayout.LayoutParams) categoryScrollView.getLayoutParams();
		if (categoryScrollViewLayoutParams != null) {
			categoryScrollViewLayoutParams.topMargin = mapFragmentLayout.getHeight() - listTopMargin + categoryScrollView.getScrollY();
			categoryScrollViewLayoutParams.bottomMargin = mapFragmentLayout.getHeight();
		}
		
		RelativeLayout.LayoutParams pointsOfInterestLayoutParams = (RelativeLayout.LayoutParams) pointsOfInterestLayout.getLayoutParams();
		// Shifting the inner list by the current scroll keeps the rows in place on screen while
		// the scroll view is repositioned.
		if(pointsOfInterestLayoutParams != null)
			pointsOfInterestLayoutParams.topMargin = listTopMargin - categoryScrollView.getScrollY();

		// The flag is set before centring because centerPointsOfInterestOnMap uses zero padding
		// when the map is expanded.
		isMapExpanded = true;
		centerPointsOfInterestOnMap(true);
		
	}

	public void contractMap() {
		// Reverses expandMap: the top bar and expander return, the close button fades out, markers
		// are restored, and the selector and list slide back to a top margin of one top bar
		// height, with the selector slide starting 100 ms late.
		activity.navigationFragment.animateTopBar(true);
		animateCloseMapButton(true);
		mapExpanderButton.setVisibility(View.VISIBLE);
		categoryScrollView.setVisibility(View.VISIBLE);
		googleMapFragment.restoreMapMarkers();
		categoryScrollView.scrollTo(0, 0);
		float topMargin = getResources().getDimension(R.dimen.top_bar_height) * 0.8f;
		
		TranslateAnimation selectorTranslateAnimation = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, 0f, //from xDelta
				TranslateAnimation.ABSOLUTE, 0f, //to xDelta
				TranslateAnimation.ABSOLUTE, -topMargin, //from yDelta
				TranslateAnimation.ABSOLUTE, 0.f  //to yDelta
				);
		selectorTranslateAnimation.setDuration(350);
		selectorTranslateAnimation.setStartOffset(100);
		selectorTranslateAnimation.setInterpolator(new LinearInterpolator());
		
		subcategoryLayout.startAnimation(selectorTranslateAnimation);
		RelativeLayout.LayoutParams selectorScrollViewLayoutParams = (RelativeLayout.LayoutParams) subcategoryLayout.getLayoutParams();
		if(selectorScrollViewLayoutParams != null) {
			selectorScrollViewLayoutParams.topMargin = (int) getResources().getDimension(R.dimen.top_bar_height);
		}
		
		TranslateAnimation translateAnimation = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, 0f, //from xDelta
				TranslateAnimation.ABSOLUTE, 0f, //to xDelta
				TranslateAnimation.ABSOLUTE, mapFragmentLayout.getHeight() - listTopMargin - getResources().getDimension(R.dimen.top_bar_height), //from yDelta
				TranslateAnimation.ABSOLUTE, 0.f  //to yDelta
				);
		translateAnimation.setDuration(350);
		translateAnimation.setInterpolator(new LinearInterpolator());
		
		categoryScrollView.startAnimation(translateAnimation);
		RelativeLayout.LayoutParams categoryScrollViewLayoutParams = (RelativeLayout.LayoutParams) categoryScrollView.getLayoutParams();
		if (categoryScrollViewLayoutParams != null) {
			categoryScrollViewLayoutParams.topMargin = (int) getResources().getDimension(R.dimen.top_bar_height);
		}
		// The flag is cleared before centring so the collapsed padding is used.
		isMapExpanded = false;			
		centerPointsOfInterestOnMap(true);
	}

	public void showGallery() {
		// The first call creates and adds the gallery, and later calls show the existing one. In
		// both cases the current selection is applied again after about 350 ms, once the
		// transition has run, which fills the gallery, and then the toolbar icon button is enabled
		// again.
		isGalleryShown = true;
		requestToolbarRightIcon();

		if (categoryGalleryFragment == null) {
			categoryGalleryFragment = CategoryGalleryFragment.newInstance(false);
			categoryGalleryFragment.setCategoryFragment(CategoryFragment.this);

			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
			fragmentTransaction.add(galleryFragmentLayout.getId(), categoryGalleryFragment);
			fragmentTransaction.commit();
			getChildFragmentManager().executePendingTransactions();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					int index = selectedSubcategoryIndex;
					// The index is set to -1 before selectSubcategory assigns the saved index
					// back.
					selectedSubcategoryIndex = -1;
					selectSubcategory(index);
					activity.navigationFragment.setIconButtonEnabled(true);
				}
			}, 350);
		} else {
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
			fragmentTransaction.show(categoryGalleryFragment);
			fragmentTransaction.commit();
			getChildFragmentManager().executePendingTransactions();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					int index = selectedSubcategoryIndex;
					selectedSubcategoryIndex = -1;
					selectSubcategory(index);
					activity.navigationFragment.setIconButtonEnabled(true);
				}
			}, 350 + 10);
		}

	}

	public void hideGallery() {
		// Returns to the list. Because isGalleryShown is already false, applying the selection
		// again takes the list path. After 150 ms the gallery is hidden, and 350 ms after that it
		// is emptied and the icon button enabled again. categoryGalleryFragment must already
		// exist.
		isGalleryShown = false;
		requestToolbarRightIcon();
		
		int index = selectedSubcategoryIndex;
		selectedSubcategoryIndex = -1;
		selectSubcategory(index);
		pointsOfInterestLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
				fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_left_ios7, R.anim.push_out_to_right_ios7);
				fragmentTransaction.hide(categoryGalleryFragment);
				fragmentTransaction.commit();
				getChildFragmentManager().executePendingTransactions();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						categoryGalleryFragment.emptyGallery();
						activity.navigationFragment.setIconButtonEnabled(true);
					}
				}, 350);				
			}
		}, 150);
	}
	
	private void centerPointsOfInterestOnMap(boolean animate) {
		// Padding is given as fractions of the visible map height, listTopMargin minus the
		// selector height. For example, a top bar of 80, a selector of 50 and listTopMargin 250
		// give visibleHeight 200 and topPadding (80 + 50) / 200 = 0.65. Expanded mode uses no top
		// bar offset and zero bottom padding.
		try {
			boolean hasLatitudeAndLongitude = false;
			ArrayList<LatLng> pointsOfInterestCoordinates = new ArrayList<LatLng>();
			for (int i = 0; i < pointsOfInterest.size(); i++) {
				PointOfInterest pointOfInterest = pointsOfInterest.get(i);
				if(!hasLatitudeAndLongitude && pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0)
					hasLatitudeAndLongitude = true;
				// Every point's coordinates are passed, including points at 0,0; centring happens
				// only if at least one point is located.
				pointsOfInterestCoordinates.add(new LatLng(pointOfInterest.getLatitude(), pointOfInterest.getLongitude()));
			}
			if(hasLatitudeAndLongitude) {
				float topMargin;
				if(isMapExpanded)
					topMargin = 0;
				else
					topMargin = getResources().getDimension(R.dimen.top_bar_height);
				float subcategoryHeight = subcategoryLayout.getHeight();
				float visibleHeight = listTopMargin - subcategoryHeight;
				float topPadding = (topMargin + subcategoryHeight) / visibleHeight;
				float bottomPadding;
				if(isMapExpanded)
					bottomPadding = 0;
				else
					bottomPadding = (mapFragmentLayout.getHeight() - listTopMargin - 2 *  topMargin) / visibleHeight;
				googleMapFragment.centerCoordinatesListOnMapWithMargins(pointsOfInterestCoordinates, topPadding, bottomPadding, animate);
			}
		}catch(NullPointerException npe) {
			
		}
	}

	private View createPointsOfInterestListRow(int index, int c, PointOfInterest pointOfInterest) {
		// Builds the row for the point at list position index + c. It is called from the adder
		// task's background thread and inflates views and reads favourites, preferences and
		// category names there.
		View view = activity.getLayoutInflater().inflate(R.layout.row_list_category, pointsOfInterestLayout, false);
		if(view != null) {
			// The row tag is its list position, which onPostExecute uses to insert rows in order.
			view.setTag(index + c);

            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.relativeLayoutContentRow);
            layout.setOnTouchListener(subCategoryRowOnTouchListener);
            layout.setTag("" + pointOfInterest.getId());
            layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Category category;
                    if (allIncluded && selectedSubcategoryIndex == 0) {
                        int parentId = subcategories.get(selectedSubcategoryIndex).getParentId();
                        category = CityContentManager.getCategoryById(String.valueOf(parentId), activity);
                    } else if (allIncluded) {
                        category = subcategories.get(selectedSubcategoryIndex - 1);
                    } else {
                        category = subcategories.get(selectedSubcategoryIndex);
                    }

                    // v is the inner content layout, so its parent is the row whose index is
                    // wanted.
                    View parent = (View) v.getParent();
                    int index1 = pointsOfInterestLayout.indexOfChild(parent);
                    if (isMapExpanded) {
						activity.navigationFragment.animateTopBar(true);
						animateCloseMapButton(true);
					}
                    activity.navigationFragment.showResourcesDetailed(category, index1, pagesLoaded * 20);
                }
            });

            ImageButton showMapButton = (ImageButton) view.findViewById(R.id.imageButtonLocation);
            ImageButton favoriteButton = (ImageButton) view.findViewById(R.id.imageButtonFavorite);
            ImageButton routeButton = (ImageButton) view.findViewById(R.id.imageButtonRoute);
            TextView numberTextView = (TextView) view.findViewById(R.id.textViewNumberRow);
            TextView nameTextView = (TextView) view.findViewById(R.id.textViewNameRow);
            TextView categoryTextView = (TextView) view.findViewById(R.id.textViewCategoryRow);
            TextView distanceTextView = (TextView) view.findViewById(R.id.textViewDistanceRow);

            // The map button gets a handler only when the point has both coordinates.
            if (pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
                showMapButton.setTag("" + pointOfInterest.getId());
                showMapButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.navigationFragment.showMap((String) v.getTag());
                    }
                });
            }

            ArrayList<String> favoritesIds = CityContentManager.getFavoritesPointsOfInterestIds(activity);
            // The favourite button starts selected when the point's id is in the stored
            // favourites.
            if(favoritesIds.contains("" + pointOfInterest.getId())) {
                favoriteButton.setSelected(true);
            }
            favoriteButton.setTag("" + pointOfInterest.getId());
            favoriteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips the button's state and removes or stores the favourite to
                    // match.
                    if(v.isSelected()) {
                        v.setSelected(false);
                        CityContentManager.deleteFavorite((String) v.getTag(), activity);
                    }else {
                        v.setSelected(true);
                        CityContentManager.insertFavorite((String) v.getTag(), activity);
                    }
                }
            });

            // Coordinates are copied into finals for use in the dialog callback.
            final float pointOfInterestLatitude = pointOfInterest.getLatitude();
            final float pointOfInterestLongitude = pointOfInterest.getLongitude();
            if(pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
                routeButton.setTag(pointOfInterest.getLatitude() + "," + pointOfInterest.getLongitude());
                routeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Location currentLocation = QuadedorLocationManager.getInstance().getCurrentLocation();
                        // Without a current location, the app asks for location access instead of
                        // showing the dialog.
                        if(currentLocation == null) {
                            activity.showRequestLocationDialog();
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        builder.setMessage(getResources().getString(R.string.ask_show_route));

                        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        builder.setPositiveButton(getResources().getString(R.string.go_ahead), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Location currentLocation = QuadedorLocationManager.getInstance().getCurrentLocation();
                                // The start point is the location at the moment of confirmation,
                                // and both ends are written as "lat,lng".
                                String geolocation = currentLocation.getLatitude() + "," + currentLocation.getLongitude();
                                String myDirections = pointOfInterestLatitude + "," + pointOfInterestLongitude;
                                // Opens a Google Maps directions URL with saddr set to the current
                                // location and daddr set to the point.
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse("http://maps.google.com/maps?saddr=" + geolocation + "&daddr=" + myDirections));
                                startActivity(intent);
                            }
                        });

                        builder.show();
                    }
                });
            }

			StyleManager.getInstance().setFont(TypefacesType.REGULAR, numberTextView);
			// Row numbers are 1-based, so the point at position 0 shows "1"; unlocated points hide
			// their number.
			numberTextView.setText("" + (index + c + 1));
			if(pointOfInterest.getLatitude() == 0 && pointOfInterest.getLongitude() == 0)
				numberTextView.setVisibility(View.INVISIBLE);

			StyleManager.getInstance().setFont(TypefacesType.REGULAR, nameTextView);
			nameTextView.setText(pointOfInterest.getName().toUpperCase());

			StyleManager.getInstance().setFont(TypefacesType.LTStd, categoryTextView);
			categoryTextView.setText(CityContentManager.getCategoryNameById("" + pointOfInterest.getCategoryId(), activity));

			double distance = QuadedorLocationManager.getInstance().calculateDistanceToCurrentLocation(
					pointOfInterest.getLatitude(), pointOfInterest.getLongitude());		
			String sPreferencesName = getResources().getString(R.string.app_preferences);
			SharedPreferences preferences = activity.getSharedPreferences(sPreferencesName, Context.MODE_PRIVATE);
			// The unit preference defaults to "km"; "miles" divides the distance by 1.609, so
			// 16.09 becomes 10.
			String unit = preferences.getString("distanceUnit", "km");
			if(unit.equals("miles")) {
				distance = distance / 1.609;
				unit = getResources().getString(R.string.miles);
			}else
				unit = getResources().getString(R.string.kilometers);
			String distanceString;
			// From 1000 up the distance is left blank; from 100 to 999 it shows whole units, such
			// as "250 km"; below 100 it shows two decimals, such as "3.47 km", formatted in the
			// default locale.
			if(distance >= 1000) {
				distanceString = "";
			}else if (distance >= 100) {
				distanceString = (int) distance + " " + unit;
			}else {
				distanceString = String.format("%.2f", distance) + " " + unit;
			}
			StyleManager.getInstance().setFont(TypefacesType.REGULAR, distanceTextView);
			distanceTextView.setText(distanceString);
			
			Category category;
			if(allIncluded && selectedSubcategoryIndex == 0) {
				int parentId = subcategories.get(selectedSubcategoryIndex).getParentId();
				category = CityContentManager.getCategoryById(String.valueOf(parentId), activity);	
			}else if(allIncluded) {
				category = subcategories.get(selectedSubcategoryIndex - 1);
			}else {
				category = subcategories.get(selectedSubcategoryIndex);
			}
			// Points listed in the current category's highlighted ids get a white background and
			// the category row colour for their number.
			if(category.getHighlighted().length() > 0) {
				ArrayList<String> highlighted = new ArrayList<String>();
				Collections.addAll(highlighted, category.getHighlighted().split(","));
                if(highlighted.contains(String.valueOf(pointOfInterest.getId()))) {
					layout.setBackgroundColor(0xFFFFFFFF);
					numberTextView.setTextColor(getResources().getColor(R.color.category_row));
				}
			}
		}
		return view;
	}

	/**
	 * Builds row views for a slice of points in doInBackground and inserts them into the layout in
	 * onPostExecute on the UI thread; index is the list position of the slice's first point.
	 */
	private class PointOfInterestAdderTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Held weakly so a pending task does not keep the layout alive after the view is gone.
		 */
		private final WeakReference<LinearLayout> linearLayoutReference;
		private ArrayList<PointOfInterest> pointsOfInterest;
		private ArrayList<View> views;
		private int index;
		
		public PointOfInterestAdderTask(LinearLayout linearLayout, int index, ArrayList<PointOfInterest> pointsOfInterest) {
			linearLayoutReference = new WeakReference<LinearLayout>(linearLayout);
			this.index = index;
			this.pointsOfInterest = pointsOfInterest;
			views = new ArrayList<View>();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			for (int c = 0; c < pointsOfInterest.size(); c++) {
				View poiView = createPointsOfInterestListRow(index, c, pointsOfInterest.get(c));
				views.add(poiView);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			LinearLayout linearLayout = linearLayoutReference.get();
			if(linearLayout != null) {
				// The first task of a new list to finish removes the previous rows, then resets
				// the flag so the other task only adds.
				if(clearList) {
					clearList = false;
					linearLayout.removeAllViews();
				}
				// Each view goes in before the first child with a larger tag, so rows end up in
				// list order even when the two tasks finish out of order. For example, if rows 6
				// to 19 arrive first, rows 0 to 5 are later placed ahead of them.
				for(View v : views) {
					boolean inserted = false;
					for(int j = 0; j < linearLayout.getChildCount(); j++) {
						View current = linearLayout.getChildAt(j);
						if(current != null && (Integer) v.getTag() < (Integer) current.getTag()) {
							linearLayout.addView(v, j);
							inserted = true;
							break;
						}
					}																			
					if(!inserted) {
						linearLayout.addView(v, linearLayout.getChildCount());
					}
				}
				
			}
			// The first rows to arrive reveal the shadow, the shine and the loading footer.
			if(mainLayout.findViewById(R.id.imageViewShadow).getVisibility() == View.INVISIBLE) {
				mainLayout.findViewById(R.id.imageViewShadow).setVisibility(View.VISIBLE);
				mainLayout.findViewById(R.id.imageViewListShining).setVisibility(View.VISIBLE);
				mainLayout.findViewById(R.id.relativeLayoutLoading).setVisibility(View.VISIBLE);
			}
			// Once every point has a row, the list is lowered to reveal the map if a point is
			// located and the map is not hidden, and raised over the map otherwise.
			if(pointsOfInterestLayout.getChildCount() == CategoryFragment.this.pointsOfInterest.size()) {

				boolean hasLatitudeAndLongitude = false;
			
				Category category;
				if(allIncluded && selectedSubcategoryIndex == 0) {
					int parentId = subcategories.get(selectedSubcategoryIndex).getParentId();
					category = CityContentManager.getCategoryById(String.valueOf(parentId), activity);	
				}else if(allIncluded) {
					category = subcategories.get(selectedSubcategoryIndex - 1);
				}else {
					category = subcategories.get(selectedSubcategoryIndex);
				}
				if(!CategoryFragment.this.category.hideMap())
					for(PointOfInterest poi : CategoryFragment.this.pointsOfInterest) {
						if(poi.getLatitude() != 0 && poi.getLongitude() != 0) {
							hasLatitudeAndLongitude = true;
							break;
						}
					}
				
				animateList(hasLatitudeAndLongitude);
			}
			// Stops the loading compass and frees paging for the next bottom-reached event.
			mainLayout.findViewById(R.id.imageViewLoadingCompass).clearAnimation();
			loadingPage = false;
			// If the gallery has loaded more pages than the list, another page is loaded so the
			// two stay in step.
			if(categoryGalleryFragment != null && categoryGalleryFragment.getPagesLoaded() > pagesLoaded)
				loadPage();
		}
	}
	
	@Override
	public void toggleFavorite(int pointOfInterestId) {
		View point = null;
		try {		
			int index;
			for(index = 0; index < pointsOfInterest.size(); index++) {
				if(pointsOfInterest.get(index).getId() == pointOfInterestId) {
					point = pointsOfInterestLayout.getChildAt(index);
					break;
				}	
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		if(point != null) {
			View favoriteButton = point.findViewById(R.id.imageButtonFavorite);
			if(favoriteButton.isSelected())
				favoriteButton.setSelected(false);
			else
				favoriteButton.setSelected(true);
		}
	}
	
	public void sendSearchAction(int categoryId) {
		// Records a search action as a one-element JSON array holding optional latitude and
		// longitude, date_add, type 1 and details that map key "1" to the category id. It is
		// stored through ActionSender for the saved userId, or 0 if none is saved; any exception
		// is printed and dropped.
		try{
			JSONArray actionArray = new JSONArray();
			JSONObject action = new JSONObject();
			
			String name = getResources().getString(R.string.app_preferences);
			int userId = activity.getSharedPreferences(name, Context.MODE_PRIVATE).getInt("userId", 0);
			Location location = QuadedorLocationManager.getInstance().getCurrentLocation();
			String date = ActionSender.DATE_FORMAT.format(Calendar.getInstance().getTime());
			if(location != null) {
				action.put("latitude", location.getLatitude());
				action.put("longitude", location.getLongitude());
			}
			action.put("date_add", date);
			action.put("type", 1);
			
			JSONObject details = new JSONObject();
			details.put("1", categoryId);
			action.put("details", details);
			
			actionArray.put(action);
			
			new ActionSender(activity).storeAction(userId, actionArray.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadPage() {
		// Loads the next page only while unloaded items remain; with 45 points, pages 0, 1 and 2
		// are loaded. When nothing remains, loadingPage stays true until a later adder task
		// finishes, so further bottom-reached events do nothing.
		loadingPage = true;
		if(pagesLoaded * 20 < pointsOfInterest.size()) {
			ImageView compassImageView = (ImageView) mainLayout.findViewById(R.id.imageViewLoadingCompass);
			RotateAnimation rotate = new RotateAnimation(0f, 360f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setRepeatCount(Animation.INFINITE);
			rotate.setRepeatMode(Animation.RESTART);
			rotate.setDuration(800);
			rotate.setInterpolator(new AccelerateDecelerateInterpolator());
			
			fillPointsOfInterestList();
		}
	}

	private void showSubcategories() {
		// Slides the selector panel down from one panel height above over 200 ms and flips the
		// arrow vertically about its centre (y scale 1 to -1, kept after the animation ends).
		if(subcategoriesScrollView.getVisibility() != View.VISIBLE) {
			subcategoriesScrollView.setVisibility(View.VISIBLE);
			TranslateAnimation translateAnimation = new TranslateAnimation(
					TranslateAnimation.ABSOLUTE, 0f, //from xDelta
					TranslateAnimation.ABSOLUTE, 0f, //to xDelta
					TranslateAnimation.RELATIVE_TO_SELF, -1, //from yDelta
					TranslateAnimation.RELATIVE_TO_SELF, 0  //to yDelta
					);
			translateAnimation.setDuration(200);
			subcategoriesScrollView.startAnimation(translateAnimation);
			ScaleAnimation scaleAnimation = new ScaleAnimation(
					1, 1, 
					1, -1, 
					0, 0, 
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setDuration(200);
			scaleAnimation.setFillAfter(true);
			subcategoryArrowImageView.startAnimation(scaleAnimation);
		}
	}

	private void hideSubcategories() {
		// Slides the panel up over 200 ms and makes it INVISIBLE when the slide ends, while the
		// arrow flips back; a panel that is already INVISIBLE is left alone.
		if(subcategoriesScrollView.getVisibility() != View.INVISIBLE) {
			TranslateAnimation translateAnimation = new TranslateAnimation(
					TranslateAnimation.ABSOLUTE, 0f, //from xDelta
					TranslateAnimation.ABSOLUTE, 0f, //to xDelta
					TranslateAnimation.RELATIVE_TO_SELF, 0, //from yDelta
					TranslateAnimation.RELATIVE_TO_SELF, -1  //to yDelta
					);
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
					subcategoriesScrollView.setVisibility(View.INVISIBLE);
				}
			});
			subcategoriesScrollView.startAnimation(translateAnimation);
			ScaleAnimation scaleAnimation = new ScaleAnimation(
					1, 1, 
					-1, 1, 
					0, 0, 
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setDuration(200);
			scaleAnimation.setFillAfter(true);
			subcategoryArrowImageView.startAnimation(scaleAnimation);
		}
	}
	

}
