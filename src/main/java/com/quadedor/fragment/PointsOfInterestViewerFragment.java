/*
 * Shows a swipeable pager of point-of-interest pages built from a category passed in the fragment
 * arguments. onCreate turns the category into an ordered list of points, trims it to a limit, and
 * sizes an array that the inner adapter fills with one child fragment per page. onCreateView reads
 * the start index and attaches the adapter, which jumps to that page. Page changes then update
 * currentIndex, the toolbar title, visit timing and the touch offset. Most public methods forward
 * to the child fragment at currentIndex, so they rely on that page having already been created by
 * the pager.
 */
package com.quadedor.fragment;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quadedor.MainActivity;
import com.quadedor.R;
import com.quadedor.data.Category;
import com.quadedor.data.PointOfInterest;
import com.quadedor.data.Route;
import com.quadedor.database.CityContentManager;
import com.quadedor.util.views.PointsOfInterestViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class PointsOfInterestViewerFragment extends QuadedorFragment implements ScrollableFragment, FavoritableFragment,
    MeasurableFragment {
	
	/**
	 * Compared against the category's parent id to pick favorites mode; under the 360-photo
	 * parent, a category id equal to it marks the root gallery.
	 */
	public static final int FAVORITES_ID = -1;
	public static final int PHOTOS_360_ID = -2;
	
	protected static final String TAG = "PointsOfInterestViewerFragment";

	private ArrayList<PointOfInterest>  pointsOfInterest;
	private Category category;
	private int currentIndex;
	
	private PointsOfInterestViewPager viewPager;
	
	private String title;
	
	/**
	 * Indexed in step with pointsOfInterest; an entry stays null until the pager creates or
	 * restores that page, which is why several callers catch NullPointerException.
	 */
	private PointOfInterestFragment[] pointOfInterestFragments;
	
	@Override
	public boolean onBackPressed() {
		// Hands the back press to the visible page so it can consume it; returning false lets the
		// caller handle it.
		try {
			return pointOfInterestFragments[currentIndex].onBackPressed(); 
		} catch (NullPointerException e) {	
			// Se produce si el fragmento aun no se ha seleccionado.
		} catch (ArrayIndexOutOfBoundsException e) {
			// Se produce si la posición retornada por el viewPager aun no se ha inicializado.
		}
		return false;
	}
	
	@Override
	protected void requestToolbarTitle() {
		if (title != null) {
			setToolbarTitle(title, QuadedorNavigationToolbar.ANIMATION.RIGHT);
		}
	}

	@Override
	protected void requestToolbarRightIcon() {
		setToolbarRightButton(R.drawable.button_plus, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.navigationFragment.animatePlusPanel();
			}
		});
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
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}
	
	/**
	 * A limit of zero or less means no trimming (see onCreate); currentIndex is read later, in
	 * onCreateView, not in onCreate.
	 */
	public static PointsOfInterestViewerFragment newInstance(Category category, int currentIndex, int limit) {
		PointsOfInterestViewerFragment pointOfInterestViewerFragment = new PointsOfInterestViewerFragment();
		Bundle bundle = pointOfInterestViewerFragment.getArguments();
		if (bundle == null) {
			bundle = new Bundle(3);
		}
		bundle.putSerializable("category", category);
		bundle.putInt("currentIndex", currentIndex);
		bundle.putInt("limit", limit);
		pointOfInterestViewerFragment.setArguments(bundle);
		return pointOfInterestViewerFragment;
	}
	
	//--------------------------------------------------------------------------------
	// GETTERS & SETTERS
	//--------------------------------------------------------------------------------

	public PointOfInterest getCurrentPointOfInterest() {
		// Needs onCreate to have built the list and currentIndex to be in range; there is no
		// bounds check.
		return pointsOfInterest.get(currentIndex);
	}
	
	//--------------------------------------------------------------------------------
	// ANDROID
	//--------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stays -1, meaning no trimming, when no arguments were supplied.
		int limit = -1;
		//--------------------------------------------------------------------------------
		// LOAD FROM BUNDLE
		//--------------------------------------------------------------------------------
		Bundle bundle = getArguments();
		if (bundle != null) {
			category = (Category) bundle.getSerializable("category");
			limit = bundle.getInt("limit");
		}
		//--------------------------------------------------------------------------------
		// LOAD POINTS OF INTEREST
		//--------------------------------------------------------------------------------
		if (category != null) {			
			// Favorites are always sorted by distance, whatever the category's own order setting
			// says.
			if (category.getParentId() == FAVORITES_ID) { 		// Favorites.
				ArrayList<String> pointOfInterestIds = CityContentManager.getFavoritesPointsOfInterestIds(activity);
				pointsOfInterest = new ArrayList<PointOfInterest>(pointOfInterestIds.size());
				for (String pointOfInterestId : pointOfInterestIds) {
					pointsOfInterest.add(CityContentManager.getPointOfInterestById(pointOfInterestId, activity));
				}
				pointsOfInterest = PointOfInterest.orderPointsOfInterestByDistance(pointsOfInterest);
			} else if (category.getParentId() == PHOTOS_360_ID) { // 360 Photos gallery.
				// Is root?
				if (category.getId() == FAVORITES_ID) {
					pointsOfInterest = CityContentManager.getPointsOfInterestWith360Photos(activity);
					pointsOfInterest = PointOfInterest.orderPointsOfInterestByDistance(pointsOfInterest);
				} else {
					// A non-root gallery appends the points of the direct subcategories, one level
					// deep only, after the category's own points; order code 0 sorts by distance,
					// 1 alphabetically, 2 by position, and any other value keeps this concatenated
					// order.
					pointsOfInterest = CityContentManager.getPointsOfInterestWith360PhotosByCategoryId(String.valueOf(category.getId()), activity);
					ArrayList<Category> subcategories = CityContentManager.getCategoriesByParentId(String.valueOf(category.getId()), activity);
					for (Category subcategory : subcategories) {
						pointsOfInterest.addAll(CityContentManager.getPointsOfInterestWith360PhotosByCategoryId(String.valueOf(subcategory.getId()), activity));
					}
					if (category.getPointsOrder() == 0) {
						pointsOfInterest = PointOfInterest.orderPointsOfInterestByDistance(pointsOfInterest);
					} else if (category.getPointsOrder() == 1) {
						pointsOfInterest = PointOfInterest.orderPointsOfInterestAlphabetically(pointsOfInterest);
					} else if (category.getPointsOrder() == 2) {
						pointsOfInterest = PointOfInterest.orderPointsOfInterestByPosition(pointsOfInterest);
					}
				}
			} else { // Regular category or route.
				ArrayList<String> pointOfInterestIds;
				// Routes take their point ids as given; a regular category gathers its own ids
				// plus those of its direct subcategories, one level deep.
				if (category instanceof Route) {
					pointOfInterestIds = CityContentManager.getRoutePointsOfInterestIds(String.valueOf(category.getId()), activity);	
				} else {
					pointOfInterestIds = CityContentManager.getPointsOfInterestIdsByCategoryId(String.valueOf(category.getId()), activity);
					ArrayList<String> subcategories = CityContentManager.getCategoriesIdsByParentId(String.valueOf(category.getId()), activity);
					for (String subcategory : subcategories) {
						pointOfInterestIds.addAll(CityContentManager.getPointsOfInterestIdsByCategoryId(subcategory, activity));
					}
				}
				pointsOfInterest = new ArrayList<PointOfInterest>(pointOfInterestIds.size());
				for (String pointOfInterestId : pointOfInterestIds) {
					pointsOfInterest.add(CityContentManager.getPointOfInterestById(pointOfInterestId, activity));
				}
				// Ordena los puntos de interés de acuerdo al orden de la categoria.
				if (category.getPointsOrder() == 0) {
					pointsOfInterest = PointOfInterest.orderPointsOfInterestByDistance(pointsOfInterest);
				} else if (category.getPointsOrder() == 1) {
					pointsOfInterest = PointOfInterest.orderPointsOfInterestAlphabetically(pointsOfInterest);
				} else if (category.getPointsOrder() == 2) {
					pointsOfInterest = PointOfInterest.orderPointsOfInterestByPosition(pointsOfInterest);
				}
				
				// Highlighted holds a comma-separated list of ids. Walking it from last to first
				// and moving each match to the front leaves the highlighted points on top in the
				// listed order: for "5,9", 9 moves first, then 5 goes in front of it, giving [5,
				// 9, ...]. Ids with no matching point are ignored.
				if (category.getHighlighted().length() > 0) {
					String[] pointOfInterestIds2 = category.getHighlighted().split(",");
					for (int i = pointOfInterestIds2.length - 1; i >= 0;  i--) {
						for (PointOfInterest pointOfInterest : pointsOfInterest) {
							if (pointOfInterestIds2[i].equals(String.valueOf(pointOfInterest.getId()))) {
								pointsOfInterest.remove(pointOfInterest);
								pointsOfInterest.add(0, pointOfInterest);
								// Leaving the for-each right after remove/add is required; going
								// on iterating a list that was just changed would throw
								// ConcurrentModificationException.
								break;
							}
						}
					}
				}
			}
		}
		
		// Trims from the end after reordering, so highlighted points are kept first: with limit 3
		// and 10 points, positions 0–2 survive.
		if (limit > 0) {
			while (pointsOfInterest.size() > limit) {
				pointsOfInterest.remove(pointsOfInterest.size() - 1);
			}
		}
		
		// Sized after trimming so that array positions match adapter positions one to one.
		pointOfInterestFragments = new PointOfInterestFragment[pointsOfInterest.size()];
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		if (bundle != null) {
			// The start index must fall inside the trimmed list, or the get below throws.
			currentIndex = bundle.getInt("currentIndex");
		}
		RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_point_of_interest_viewer, container, false);
		if (mainLayout != null) {
			viewPager = (PointsOfInterestViewPager) mainLayout.findViewById(R.id.viewPagerPointsOfInterest);

			if (pointsOfInterest.size() > 0) {
				// The constructor attaches the adapter to the pager and moves to currentIndex, so
				// no reference needs to be kept here.
				new PagerAdapter(viewPager, currentIndex);
				PointOfInterest pointOfInterest = pointsOfInterest.get(currentIndex);
				// Stored so requestToolbarTitle can restore it later; with an empty list it stays
				// null and no title is set.
				title = pointOfInterest.getName().toUpperCase();
				setToolbarTitle(title, QuadedorNavigationToolbar.ANIMATION.RIGHT);
				requestToolbarRightIcon();
			}
		}
		return mainLayout;
	}

	/**
	 * Valid only after onCreateView has found the pager.
	 */
	public void setViewPagerTouchOffset(float touchOffset) {
		viewPager.setTouchOffset(touchOffset);
	}

	public void addViewPagerTouchOffset(float touchOffset) {
		viewPager.addTouchOffset(touchOffset);
	}
	
	//--------------------------------------------------------------------------------
	// PLUS PANEL
	//--------------------------------------------------------------------------------
	
	@Override
	public void scrollListUp() {
		// These forwarders have no guard, unlike isPlusPanelShown, so callers need the current
		// page to exist.
		pointOfInterestFragments[currentIndex].scrollListUp();
	}
	
	public boolean isPlusPanelShown() {
		try	{
			// Gives false both when the page hasn't been created yet and when the call fails.
			return pointOfInterestFragments[currentIndex] != null && pointOfInterestFragments[currentIndex].isPlusPanelShown();	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public void showPlusPanel() {
		pointOfInterestFragments[currentIndex].showPlusPanel();
	}
	
	public void hidePlusPanel() {
		pointOfInterestFragments[currentIndex].hidePlusPanel();
	}
	
	//--------------------------------------------------------------------------------
	// GALLERY
	//--------------------------------------------------------------------------------
	
	public void setGalleryCurrentItem(int item) {
		pointOfInterestFragments[currentIndex].setGalleryCurrentItem(item);
	}

	public void showGallery() {
		pointOfInterestFragments[currentIndex].showGallery();
	}
	
	//--------------------------------------------------------------------------------
	// FAVORITES
	//--------------------------------------------------------------------------------
	
	@Override
	public void toggleFavorite(int id) {
		// Forwards to the first page whose point has this id; if no point matches, nothing
		// happens, and if that page doesn't exist yet the failure is logged and the toggle is
		// dropped.
		for (int i = 0; i < pointsOfInterest.size(); i++) {
			if (id == pointsOfInterest.get(i).getId()) {
				try {
					pointOfInterestFragments[i].toggleFavorite(id);	
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	//--------------------------------------------------------------------------------
	// MEASUREMENTS
	//--------------------------------------------------------------------------------

	@Override
	public void startVisitTime() {
		
	}
	
	@Override
	public boolean shouldBeMeasured() {
		// Visit timing itself is started per page by the adapter, not by this fragment.
		return true;
	}
	
	@Override
	public void finishVisitTime() {
		try {
			// Ends timing for the visible page only; the viewer keeps no timing of its own.
			pointOfInterestFragments[currentIndex].finishVisitTime();			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//--------------------------------------------------------------------------------
	// PAGE EVENT LISTENER
	//--------------------------------------------------------------------------------
	
	private class PagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener  {
		
		private final ViewPager mViewPager;
		
		public PagerAdapter(ViewPager pager, int currentIndex) {
			// The child fragment manager makes the pages belong to this fragment instead of the
			// activity.
			super(getChildFragmentManager());
			mViewPager = pager;
			// The adapter is set before setCurrentItem so the requested index exists in the pager.
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
			mViewPager.setCurrentItem(currentIndex);
		}

		@Override
		public int getCount() {
			return pointsOfInterest.size();
		}

		@Override
		public Fragment getItem(int position) {
			// A page counts as highlighted when its point's id is in the category's highlighted
			// list; it then gets the category id, otherwise -1.
			int highlightedCategoryId = -1;
			if (category.getHighlighted().length() > 0) {
				ArrayList<String> highlightedPointsIds = new ArrayList<String>();
				Collections.addAll(highlightedPointsIds, category.getHighlighted().split(","));
				if (highlightedPointsIds.contains(String.valueOf(pointsOfInterest.get(position).getId()))) {
					highlightedCategoryId = category.getId();
				}
			}
			
			PointOfInterestFragment pointOfInterestFragment = PointOfInterestFragment.newInstance("" + pointsOfInterest.get(position).getId(), -1,
					-1, category.getId(), highlightedCategoryId, false, true);
			// Recorded so the forwarding methods and onPageSelected can reach this page by
			// position.
			pointOfInterestFragments[position] = pointOfInterestFragment;

			// For the start page only: timing begins here, and the touch offset comes from its
			// first image scaled to the screen width. Example: on a 1080 px screen a 540×300 image
			// scales by 2 to 600 px, and the top bar height is added. With no image, or a failed
			// decode, the exception is logged and the offset is left unchanged.
			if (position == currentIndex) {
				pointOfInterestFragment.startVisitTime();

				ArrayList<String> imagesNames = CityContentManager.getImagesByPointOfInterestId("" + pointsOfInterest.get(position).getId(), activity);
				try {
					File file = activity.getFileStreamPath(imagesNames.get(0));
					Bitmap bmp = BitmapFactory.decodeFile(file.getPath());

					float screenWidth = getResources().getDisplayMetrics().widthPixels;
					float scaledHeight = (screenWidth / (float) bmp.getWidth()) * (float) bmp.getHeight();

					activity.navigationFragment.setPointsOfInterestViewerTouchOffset(scaledHeight + getResources().getDimension(R.dimen.top_bar_height));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return pointOfInterestFragment;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			// Restored pages skip getItem, so they are recorded here as well.
			if (pointOfInterestFragments[position] != item) {
				pointOfInterestFragments[position] = (PointOfInterestFragment) item;
				if (position == currentIndex) {
					pointOfInterestFragments[position].startVisitTime();
				}
			}
			return item;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (activity instanceof MainActivity) {
				// The back and icon buttons are disabled while a swipe is in progress (offset not
				// zero) and enabled again once the page settles.
				activity.navigationFragment.setBackButtonEnabled((positionOffset == 0));
				activity.navigationFragment.setIconButtonEnabled((positionOffset == 0));
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Nothing to do here...
		}

		@Override
		public void onPageSelected(int position) {
			// All of this, including the currentIndex update, happens only when the host is
			// MainActivity.
			if (activity instanceof MainActivity) {
				try {
					// The selected page may not be created yet; in that case the failure is logged
					// and the offset stays as it was.
					activity.navigationFragment.setPointsOfInterestViewerTouchOffset(pointOfInterestFragments[position].getViewPagerHeight() + getResources()
							.getDimension(R.dimen.top_bar_height));
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// currentIndex still points at the previous page here, so timing ends on the
					// old page before it starts on the new one.
					pointOfInterestFragments[currentIndex].finishVisitTime();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				try {
					pointOfInterestFragments[position].startVisitTime();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}

				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

				// Moving from page 3 to page 2 gives true, which plays the RIGHT title animation;
				// moving forward plays LEFT.
				boolean rightToLeft = currentIndex > position;

				PointOfInterest pointOfInterest = pointsOfInterest.get(position);
				try {
					title = pointOfInterest.getName().toUpperCase();
					setToolbarTitle(title, rightToLeft ? QuadedorNavigationToolbar.ANIMATION.RIGHT : QuadedorNavigationToolbar.ANIMATION.LEFT);
					activity.navigationFragment.hideShownPlusPanel();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Updated last, because the steps above need the previous index.
				currentIndex = position;
			}
		}
	}
}
