package com.quadedor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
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
import com.quadedor.data.Route;
import com.quadedor.database.CityContentManager;
import com.quadedor.manager.StyleManager;
import com.quadedor.manager.StyleManager.TypefacesType;
import com.quadedor.manager.QuadedorLocationManager;
import com.quadedor.network.URLManager;
import com.quadedor.util.ActionSender;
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
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabletCategoryFragment extends Fragment
{
    /**
     * Host activity, set in onAttach and nulled in onDetach; used for database queries, inflation,
     * preferences and as the thread target of the background tasks, and cast to MainActivity where
     * the map listener and strip need it.
     */
    public Activity activity;
    
    /**
     * Child map fragment created in onCreateView; the runnable posted there and every later map
     * call depend on it having been assigned.
     */
    protected GoogleMapFragment googleMapFragment;
    /**
     * Holds the current ViewPager; its visibility (VISIBLE or GONE) is what the marker and strip
     * handlers test to decide whether a point is open.
     */
    protected FrameLayout viewPagerLayout;
    /**
     * Points of the selected row in display order; list index i is pager page i and strip child i
     * + 1. It is reassigned, not only refilled, by filterPointsOfInterest.
     */
    protected ArrayList<PointOfInterest> pointsOfInterest;
    private SelectorHorizontalScrollView pointsOfInterestScrollView;
    /**
     * Bitmaps decoded by ThumbLoaderTask, kept so they can be recycled when the strip is rebuilt
     * and when the fragment is destroyed.
     */
    private ArrayList<Bitmap> thumbs;
    /**
     * Generation number of the strip fill. Each fill and each detach increments it, and a
     * PointOfInterestAdderTask keeps working only while its own copy still equals it; volatile
     * because the worker thread reads it while the UI thread writes it.
     */
    private volatile int listFillerCode;
    /**
     * Point id from the arguments; once the first fill completes, the matching cell is clicked and
     * the id is set to empty so it is opened only once.
     */
    private String pointOfInterestId;
    private RelativeLayout mainLayout;
    private FrameLayout mapFragmentLayout;
    private RelativeLayout subcategoryLayout;
    private TextView activeSubcategoryTextView;
    private ImageView subcategoryArrowImageView;
    private ScrollView subcategoriesScrollView;
    private ViewPager viewPager;
    private LinearLayout pointsOfInterestLayout;
    /**
     * Drop-down entries: subcategories that have at least one point, then the category's routes
     * appended after them.
     */
    private ArrayList<Category> subcategories;
    /**
     * True when at least one subcategory with points exists. Then drop-down row 0 is "All" and row
     * n maps to subcategories.get(n - 1); otherwise row n maps to subcategories.get(n).
     */
    private boolean allIncluded;
    /**
     * Drop-down row currently shown in the header; starts at -1 so the first selectSubcategory(0)
     * is never skipped as a repeat.
     */
    private int selectedSubcategoryIndex;
    /**
     * Strip child index of the highlighted cell (logo included), or -1 when none is highlighted.
     */
    private int selectedPointOfInterestIndex;
    
    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        try 
        {
            // Stored before onCreate runs, which passes it to every CityContentManager query.
            this.activity = activity;
        }
        catch (ClassCastException e) 
        {
            Log.e("Fragment Activity", "El Activity debe implementar la interfaz FragmentIterationListener");
        }
    }
    
    @Override
    public void onDetach() 
    {
        super.onDetach();
        // Cleared so no callback keeps the old activity; any later use before the next attach
        // would find null.
        // Stops any gallery fill still running for this fragment.
        listFillerCode++;
        activity = null;
    }
    
    /**
     * Both ids are stored as strings so onCreate reads them back with getString; for example
     * newInstance(7, "15") stores "7" and "15". A new fragment has no arguments yet, so a fresh
     * two-entry Bundle is created.
     */
    public static TabletCategoryFragment newInstance(int categoryId, String pointOfInterestId) 
    {
        TabletCategoryFragment categoryFragment = new TabletCategoryFragment();
        
        Bundle args = categoryFragment.getArguments();
        if(args == null)
        {
            args = new Bundle(2);
        }
        args.putString("categoryId", categoryId +"");
        args.putString("pointOfInterestId", pointOfInterestId);
        
        categoryFragment.setArguments(args);
        
        return categoryFragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Resetting the generation here means the first fill will run with code 1.
        listFillerCode = 0;
        selectedSubcategoryIndex = -1;
        selectedPointOfInterestIndex = -1;
        
        // Empty defaults apply when the fragment was created without arguments; the query then
        // runs with an empty parent id.
        String categoryId = "";
        pointOfInterestId = "";
        
        Bundle bundle = getArguments();
        if(bundle != null)
        {
            categoryId = bundle.getString("categoryId");
            pointOfInterestId = bundle.getString("pointOfInterestId");
        }
        
        // Needs the activity stored by onAttach, so onCreate must not run before attachment.
        subcategories = CityContentManager.getCategoriesByParentId(categoryId, activity);
        // Walks backwards so removing an entry does not shift the ones still to be checked; with
        // [A, B, C] and B empty, removing B at index 1 leaves A at index 0 still to visit.
        for(int i= subcategories.size() - 1; i >=0 ; i--)
        {
            Category subcategory = subcategories.get(i);
            
            ArrayList<PointOfInterest> pointsOfInterest = CityContentManager.getPointsOfInterestByCategoryId(subcategory.getId() + "", activity);
            if(pointsOfInterest.size() == 0)
            {
                subcategories.remove(subcategory);
            }
        }
        
        // Computed before routes are appended, so a category whose only entries are routes never
        // gets an "All" row.
        allIncluded = subcategories.size() > 0 ? true : false;
        // Routes go after the subcategories, so their drop-down rows always come last.
        subcategories.addAll(CityContentManager.getRoutesByCategoryId(categoryId, activity));
        
        // Empty until the first selection fills it, so getCount and the strip see zero points
        // before then.
        pointsOfInterest = new ArrayList<PointOfInterest>();
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // All later lookups and fillSubcategoriesList go through this layout, so nothing else in
        // this method runs if inflation returns null.
        mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_category, container, false);
        
        if(mainLayout != null)
        {
            View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);
            mapFragmentLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayoutMap);
            viewPagerLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayoutViewPager);
            subcategoryLayout = (RelativeLayout) mainLayout.findViewById(R.id.relativeLayoutSubcategory);
            activeSubcategoryTextView = (TextView) mainLayout.findViewById(R.id.textViewActiveSubcategory);
            subcategoryArrowImageView = (ImageView) mainLayout.findViewById(R.id.imageViewSubcategoryArrow);
            subcategoriesScrollView = (ScrollView) mainLayout.findViewById(R.id.scrollViewSubcategories);
            pointsOfInterestScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewPointsOfInterest);
            pointsOfInterestLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutPointsOfInterest);
            
            // Posted so it runs on a later pass of the UI loop, after this method has assigned
            // googleMapFragment and returned the view; the first selection then triggers the first
            // strip fill and map update.
            mapFragmentLayout.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The marker listener is bound to the host as a MainActivity, so the host must
                    // be that class.
                    googleMapFragment.setOnMarkerClickListener(new TabletGoogleMapMarkerSelectorClickListener((MainActivity)activity, googleMapFragment));
                    googleMapFragment.setInfoWindowAdapter(getLayoutInflater(null));
                    // Row 0 is "All" when allIncluded is true, otherwise the first subcategory or
                    // route.
                    selectSubcategory(0);
                }
            });
            
            // With at most one entry and no "All" row there is nothing to choose, so the arrow is
            // hidden and the header gets a click listener that does nothing.
            if(subcategories != null && subcategories.size() <= 1 && !allIncluded)
            {
                subcategoryArrowImageView.setVisibility(View.GONE);
                subcategoryLayout.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    }
                });
            }
            else
            {
                // The header toggles the drop-down; hiding passes no follow-up work.
                subcategoryLayout.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(subcategoriesScrollView.getVisibility() == View.VISIBLE)
                        {
                            hideSubcategories(null);
                        }
                        else
                        {
                            showSubcategories();
                        }
                    }
                });
            }
            
            StyleManager.getInstance().setFont(TypefacesType.LTStd, activeSubcategoryTextView);

            // A 0-to-0 alpha animation with fill-after makes the black overlay fully transparent
            // from the start; showViewPager later fades it up to 0.9.
            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 0f);
            alphaAnimation.setDuration(1);
            alphaAnimation.setFillAfter(true);
            blackLayout.startAnimation(alphaAnimation);
            
            // The strip view also needs the host as a MainActivity.
            pointsOfInterestScrollView.setMainActivity((MainActivity) activity);
            
            // Builds the drop-down rows from subcategories; relies on mainLayout being assigned
            // above.
            fillSubcategoriesList();
            
            // The map goes into mapFragmentLayout through the child fragment manager, so it lives
            // and dies with this fragment.
            googleMapFragment = GoogleMapFragment.newInstance(true);
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(mapFragmentLayout.getId(), googleMapFragment);
            fragmentTransaction.commit();

        }
        return mainLayout;
    }
    
    @Override
    public void onDestroy()
    {
        // Recycles every thumbnail still held so the bitmap memory is released when the fragment
        // is destroyed.
        if(thumbs != null)
        {
            for(Bitmap thumb: thumbs)
            {
                if(thumb != null)
                {
                    thumb.recycle();
                }
            }
            thumbs.clear();
        }

        super.onDestroy();
    }
    
    /**
     * Builds one row per drop-down entry, with an "All" row first when allIncluded is true. Rows
     * are only ever hidden, never removed, so a row's child index in the layout is exactly the
     * selection index that selectSubcategory and the index mapping expect.
     */
    private void fillSubcategoriesList()
    {
        LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategories);
        TextView subcategoryNameTextView;
        
        if(allIncluded)
        {
            View subcategoryRow = activity.getLayoutInflater().inflate(R.layout.row_subcategory, subcategoriesLayout, false);
            subcategoryNameTextView = (TextView) subcategoryRow.findViewById(R.id.textViewSubcategoryName);
            StyleManager.getInstance().setFont(TypefacesType.LTStd, subcategoryNameTextView);
            subcategoryNameTextView.setText(getResources().getString(R.string.all));
            
            // The index is read from the row's position when clicked rather than captured here,
            // which gives the same value since rows are never reordered or removed.
            subcategoryRow.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    LinearLayout parentLayout = (LinearLayout) v.getParent();
                    int viewIndex = parentLayout.indexOfChild(v);
                    
                    selectSubcategory(viewIndex);
                }
            });
            
            subcategoriesLayout.addView(subcategoryRow);
        }
        
        // Each subcategory or route row lands at child index i, or i + 1 after the "All" row.
        for(Category subcategory: subcategories)
        {
            View subcategoryRow = activity.getLayoutInflater().inflate(R.layout.row_subcategory, subcategoriesLayout, false);
            subcategoryNameTextView = (TextView) subcategoryRow.findViewById(R.id.textViewSubcategoryName);
            StyleManager.getInstance().setFont(TypefacesType.LTStd, subcategoryNameTextView);
            subcategoryNameTextView.setText(subcategory.getName());
            
            subcategoryRow.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    LinearLayout parentLayout = (LinearLayout) v.getParent();
                    int viewIndex = parentLayout.indexOfChild(v);
                    
                    selectSubcategory(viewIndex);
                }
            });
            
            subcategoriesLayout.addView(subcategoryRow);
        }
    }
    
    /**
     * Switches the list to drop-down row subcategoryIndex. A repeat of the current row is ignored;
     * otherwise the open pager is hidden and dropped, the strip scrolls back to the start, and
     * after the drop-down has slid up the chosen row is hidden from it, the points are reloaded
     * and a new ViewPager is built over them.
     */
    private void selectSubcategory(int subcategoryIndex)
    {
        if(selectedSubcategoryIndex != subcategoryIndex)
        {
            // The strip is about to be rebuilt, so the old highlighted child index no longer means
            // anything.
            selectedPointOfInterestIndex = -1;
            if(viewPagerLayout.getVisibility() == View.VISIBLE)
            {
                hideViewPager();
            }
            // Old pager removed now; its replacement is only added once the new list is loaded in
            // the runnable below.
            viewPagerLayout.removeAllViews();
            scrollListLeft();
            
            // Set before the runnable is posted, so the runnable, filterPointsOfInterest and
            // PagerAdapter.getItem all read the new row.
            selectedSubcategoryIndex = subcategoryIndex;
            // The reload waits until the drop-down's slide-up ends, or the next UI loop pass if it
            // is already hidden, so the list is rebuilt after the animation.
            hideSubcategories(new Runnable()
            {
                @Override
                public void run()
                {
                    // The chosen row is hidden from the drop-down because the header already shows
                    // it; all other rows become visible again.
                    hideSubcategoryRow(selectedSubcategoryIndex);
                    // Must run before the adapter is created so getCount sees the new list.
                    filterPointsOfInterest(selectedSubcategoryIndex);
                    
                    // A fresh pager per selection; it is given a fixed id because
                    // FragmentStatePagerAdapter adds its page fragments to the pager by view id.
                    viewPager = new ViewPager(activity);
                    viewPager.setId(123454321);
                    viewPager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    
                    // The adapter constructor attaches itself to the pager as adapter and page
                    // listener, so the instance is reached later through viewPager.getAdapter().
                    new PagerAdapter(viewPager,0);
                    viewPagerLayout.addView(viewPager);
                }
            });

            // Header text: "All" shows the filter-results label; for example with allIncluded true
            // and row 3 the name comes from subcategories.get(2).
            if(allIncluded)
            {

                if(selectedSubcategoryIndex == 0)
                {
                    activeSubcategoryTextView.setText(getResources().getString(R.string.filter_results));
                }
                else
                {
                    activeSubcategoryTextView.setText(subcategories.get(subcategoryIndex - 1).getName());
                }
            }
            else
            {
                activeSubcategoryTextView.setText(subcategories.get(subcategoryIndex).getName());
            }
        }
    }
    
    /**
     * Shows every drop-down row except the one at textViewIndex; an index of -1 or past the end
     * shows them all.
     */
    private void hideSubcategoryRow(int textViewIndex)
    {
        LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategories);
        
        View subcategoryRow;
        for(int i = 0; i < subcategoriesLayout.getChildCount(); i++)
        {
            subcategoryRow = subcategoriesLayout.getChildAt(i);
            
            if(i == textViewIndex)
            {
                subcategoryRow.setVisibility(View.GONE);
            }
            else
            {
                subcategoryRow.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Loads the points for drop-down row childIndex, orders them by the category's points order,
     * then rebuilds the strip, places markers, fits the camera and draws the path for a route.
     */
    private void filterPointsOfInterest(int childIndex)
    {
        Category category;
        
        if(pointsOfInterest != null)
        {
            // Clears the old list in place; a running fill task is unaffected because it works on
            // its own copy.
            pointsOfInterest.clear();
        }
        
        // For the "All" row, the category used for the search action and ordering is the parent,
        // found from the first entry's parent id, and points are gathered from every entry in
        // turn.
        if(allIncluded && childIndex == 0)
        {
            category = CityContentManager.getCategoryById(String.valueOf(subcategories.get(0).getParentId()), activity);
            pointsOfInterest = new ArrayList<PointOfInterest>();
            
            for(Category subcategory: subcategories)
            {
                pointsOfInterest.addAll(CityContentManager.getPointsOfInterestByCategoryId(subcategory.getId() + "", activity));
            }
        }
        else
        {
            // Converts the row to an entry index, e.g. with the "All" row, row 2 is
            // subcategories.get(1).
            category = subcategories.get(allIncluded ? childIndex - 1 : childIndex);
            
            // A route's points come from its stored id list, fetched one by one, so they keep the
            // route's sequence.
            if(category instanceof Route)
            {
                pointsOfInterest = new ArrayList<PointOfInterest>();
                ArrayList<String> pointsOfInterestIds = CityContentManager.getRoutePointsOfInterestIds(String.valueOf(category.getId()), activity);
                
                for(String pointOfInterestId: pointsOfInterestIds)
                {
                    pointsOfInterest.add(CityContentManager.getPointOfInterestById(pointOfInterestId, activity));
                }
            }
            else
            {
                pointsOfInterest = CityContentManager.getPointsOfInterestByCategoryId(String.valueOf(category.getId()), activity);
            }
        }
        
        // Record the category search as a user action.
        sendSearchAction(category.getId());

        // Points order: 0 = by distance, 1 = alphabetical, 2 = by position.
        if(category.getPointsOrder() == 0)
        {
            // Any points order other than 0, 1 or 2 leaves the list in the order it was loaded.
            pointsOfInterest = PointOfInterest.orderPointsOfInterestByDistance(pointsOfInterest);
        }
        else if(category.getPointsOrder() == 1)
        {
            pointsOfInterest = PointOfInterest.orderPointsOfInterestAlphabetically(pointsOfInterest);
        }
        else if(category.getPointsOrder() == 2)
        {
            pointsOfInterest = PointOfInterest.orderPointsOfInterestByPosition(pointsOfInterest);
        }
        
        // Strip, markers and camera all use the same ordered list, so list index i is the same
        // point in each.
        fillPointsOfInterestList();
        googleMapFragment.setMapMarkers(pointsOfInterest);
        // Camera fitting reads the header and map heights, so it relies on layout having happened,
        // which the posted first selection allows for.
        centerPointsOfInterestOnMap();
        
        // A route's path is drawn on top of the markers in the route colour.
        if(category instanceof Route)
        {
            googleMapFragment.drawRoute(((Route)category).getPath(), getResources().getColor(R.color.route_color));
        }
    }
    
    /**
     * Recycles the previous thumbnails, works out how many cells fit on screen, and starts a new
     * fill task under a new generation number, which makes any older task stop.
     */
    public void fillPointsOfInterestList()
    {
        // The first fill creates the list sized for the current points.
        if(thumbs == null)
        {
            thumbs = new ArrayList<Bitmap>(pointsOfInterest.size());
        }
        else
        {
            for(Bitmap thumb: thumbs)
            {
                if(thumb != null)
                {
                    thumb.recycle();
                }
            }
            thumbs.clear();
        }
        
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float cellWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215, displayMetrics);
        // Number of 215 dp cells that fit the screen width, rounded up; at density 2 a cell is 430
        // px, so a 1280 px screen gives ceil(2.98) = 3 cells built and shown first.
        int firstCellsShown = (int) Math.ceil(displayMetrics.widthPixels / cellWidth);
        
        // Bumping the generation makes any task still filling the previous list stop at its next
        // check.
        listFillerCode++;
        new PointOfInterestAdderTask(listFillerCode, firstCellsShown).execute();
        
    }
    
    /**
     * Inflates and fills one strip cell for the point at list index index. It is called from
     * PointOfInterestAdderTask.doInBackground, so the inflation and database reads run on the
     * worker thread and the view is added to the strip later on the UI thread.
     */
    private View createPointsOfInterestListCell(final int index, PointOfInterest pointOfInterest)
    {
        View view = getLayoutInflater(null).inflate(R.layout.cell_point_of_interest, pointsOfInterestLayout, false);
        if(view != null)
        {
            // The tag holds the list index the cell was built for.
            view.setTag(index);
            view.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The strip's first child is the logo, so child 3 is list and pager index 2.
                    final int currentIndex = pointsOfInterestLayout.indexOfChild(v) - 1;
                    
                    SelectorHorizontalScrollView selectorHorizontalScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewPointsOfInterest);
                    // The scroll view centres the tapped cell by its strip child index.
                    selectorHorizontalScrollView.centerChild(pointsOfInterestLayout.indexOfChild(v));

                    // Opening the page 100 ms later lets the centring scroll start first.
                    v.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            int viewPagerIndex = currentIndex; 
                            showPointOfInterest(viewPagerIndex);
                        }
                    },100);
                }
            });
            
            ImageView photoImageView = (ImageView) view.findViewById(R.id.imageViewPhoto);
            TextView numberTextView = (TextView) view.findViewById(R.id.textViewNumber);
            TextView nameTextView = (TextView) view.findViewById(R.id.textViewName);
            TextView categoryTextView = (TextView) view.findViewById(R.id.textViewCategoryName);
            TextView distanceTextView = (TextView) view.findViewById(R.id.textViewDistance);
            
            // Only the first image of the point is used as its thumbnail, loaded asynchronously;
            // with no images the photo view keeps its layout default.
            ArrayList<String> imageNames = CityContentManager.getImagesByPointOfInterestId(pointOfInterest.getId() + "", activity);
            
            if(imageNames.size() > 0)
            {
                String imageName = imageNames.get(0);
                new ThumbLoaderTask(photoImageView).execute(imageName);
            }
            
            StyleManager.getInstance().setFont(TypefacesType.REGULAR, numberTextView);
            // Cell numbers are 1-based, so list index 0 shows "1".
            numberTextView.setText(String.valueOf(index + 1));
            
            // Latitude and longitude both 0 is treated as no location; INVISIBLE hides the number
            // but keeps its space.
            if(pointOfInterest.getLatitude() == 0 && pointOfInterest.getLongitude() == 0)
            {
                numberTextView.setVisibility(View.INVISIBLE);
            }
            
            StyleManager.getInstance().setFont(TypefacesType.REGULAR, nameTextView);
            nameTextView.setText(pointOfInterest.getName().toUpperCase());
            
            StyleManager.getInstance().setFont(TypefacesType.LTStd, categoryTextView);
            categoryTextView.setText(CityContentManager.getCategoryNameById(pointOfInterest.getCategoryId() + "", activity));
            
            // Dividing by 1.609 below gives miles, so this distance is in kilometres.
            double distance = QuadedorLocationManager.getInstance().calculateDistanceToCurrentLocation(pointOfInterest.getLatitude(), pointOfInterest.getLongitude());
            String distanceUnit;
            
            String preferencesName = getResources().getString(R.string.app_preferences);
            SharedPreferences sharedPreferences = activity.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
            // Without a stored unit, "km" is used.
            String unitValue = sharedPreferences.getString("distanceUnit", "km");
            
            if(unitValue.equals("miles"))
            {
                distance = distance / 1.609;
                distanceUnit = getResources().getString(R.string.miles);
            }
            else
            {
                distanceUnit = getResources().getString(R.string.kilometers);
            }

            
            String distanceText;
            // Distances of 1000 units or more get no text. From 100 up the value is truncated to
            // an integer, e.g. 250.7 shows "250 km"; below 100 it keeps two decimals, e.g. "3.47
            // km", formatted in the default locale so the separator may be a comma.
            if(distance >= 1000)
            {
                distanceText = "";
            }
            else
            {
                distanceText = (distance >= 100.0) ? (int)distance + "" : String.format("%.2f", distance);
                distanceText += " " + distanceUnit;
            }
            
            StyleManager.getInstance().setFont(TypefacesType.REGULAR, distanceTextView);
            distanceTextView.setText(distanceText);
        }
        
         return view;
    }
    
    /**
     * index is a strip child index, logo included. The previous cell's frame is deselected if it
     * still exists, the new one is selected, and the index is stored even when no child exists at
     * it.
     */
    public void highlightGalleryCell(int index)
    {
        View imageView;
        
        if(selectedPointOfInterestIndex != -1)
        {
            View lastSelectedView = pointsOfInterestLayout.getChildAt(selectedPointOfInterestIndex);
            if(lastSelectedView != null)
            {
                imageView = lastSelectedView.findViewById(R.id.imageViewFrame);
                imageView.setSelected(false);
            }
        }
        
        View cellView = pointsOfInterestLayout.getChildAt(index);
        if(cellView != null)
        {
            imageView = cellView.findViewById(R.id.imageViewFrame);
            imageView.setSelected(true);
        }
        
        selectedPointOfInterestIndex = index;
    }
    
    /**
     * Fits the map camera to all points, but only when at least one has both a nonzero latitude
     * and a nonzero longitude; points without coordinates are still included in the list passed to
     * the map.
     */
    private void centerPointsOfInterestOnMap()
    {
        boolean hasCoordinates = false;
        ArrayList<LatLng> pointsOfInterestCoordinates = new ArrayList<LatLng>();
        
        for(PointOfInterest pointOfInterest: pointsOfInterest)
        {
            if(!hasCoordinates)
            {
                // Once one point qualifies, the check is skipped for the rest.
                if(pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0)
                {
                    hasCoordinates = true;
                }
            }
            pointsOfInterestCoordinates.add(new LatLng(pointOfInterest.getLatitude(), pointOfInterest.getLongitude()));
        }
        
        if(hasCoordinates)
        {
            // Share of the map height covered by the header, used as a top margin; e.g. an 80 px
            // header over an 800 px map gives 0.1.
            float topProportion = (float)subcategoryLayout.getHeight()/mapFragmentLayout.getHeight();
            googleMapFragment.centerCoordinatesListOnMapWithMargins(pointsOfInterestCoordinates, topProportion, 0, true);
        }
    }
    
    /**
     * index is a strip child index; the strip centres and highlights that cell, and if the pager
     * is open it moves to index - 1 after 100 ms, e.g. child 4 selects page 3.
     */
    public void centerPointOfInterest(final int index)
    {
        pointsOfInterestScrollView.centerChild(index);
        highlightGalleryCell(index);
        if(viewPagerLayout.getVisibility() == View.VISIBLE)
        {
            viewPager.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    viewPager.setCurrentItem(index - 1);
                }
            }, 100);
        }
    }
    
    /**
     * index is a list (marker) index. With the pager open the strip and pager follow via index +
     * 1; otherwise the point is looked up by id so its marker is clicked on the map.
     */
    public void clickPointOfInterestIndexMapMarker(int index)
    {
        if(viewPagerLayout.getVisibility() == View.VISIBLE)
        {
            centerPointOfInterest(index + 1);
        }
        else
        {
            clickPointOfInterestMapMarker(pointsOfInterest.get(index).getId());
        }
    }
    
    /**
     * Finds the first point with this id and clicks its marker at that list index, closing the
     * pager if open. If the map call throws, the strip is centred on the cell instead; an unknown
     * id does nothing.
     */
    public void clickPointOfInterestMapMarker(int pointOfInterestId)
    {
        int index = -1;
        
        
        for(int i = 0; i < pointsOfInterest.size(); i++)
        {
            if(pointOfInterestId == pointsOfInterest.get(i).getId())
            {
                index = i;
                try
                {
                    googleMapFragment.clickMarker(index);
                    
                    if(viewPagerLayout.getVisibility() == View.VISIBLE)
                    {
                        hideViewPager();
                    }
                }
                catch(Exception exception)
                {
                    centerPointOfInterest(index + 1);
                }

                break;
            }
        }
    }
    
    /**
     * index is a pager (list) index; the page is set before the fade-in so the pager appears
     * already on it.
     */
    public void showPointOfInterest(int index)
    {
        boolean smoothScroll = true;
        viewPager.setCurrentItem(index, smoothScroll);
        if(viewPagerLayout.getVisibility() == View.GONE)
        {
            showViewPager();
        }
    }
    
    /**
     * Fades the black overlay from 0 to 0.9 over 300 ms and keeps it there; the pager becomes
     * visible only when the fade ends.
     */
    private void showViewPager()
    {
        View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 0.9f);
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
            
            @Override
            public void onAnimationEnd(Animation animation)
            {
                viewPagerLayout.setVisibility(View.VISIBLE);
            }
        });
        blackLayout.startAnimation(alphaAnimation);
    }
    
    /**
     * The pager disappears at once while the overlay fades from 0.9 back to transparent over 300
     * ms.
     */
    public void hideViewPager()
    {
        viewPagerLayout.setVisibility(View.GONE);
        View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.9f, 0);
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(true);
        blackLayout.startAnimation(alphaAnimation);
    }
    
    public void scrollListLeft()
    {
        pointsOfInterestScrollView.smoothScrollTo(0,0);
    }
    
    /**
     * For each point with this id, gets its page fragment (instantiateItem returns the existing
     * one or creates it) and passes position on to it.
     */
    public void setViewPagerCurrentPosition(int position, int pointOfInterestId)
    {
        for(int i=0;i <  pointsOfInterest.size();i++)
        { 
            if(pointsOfInterest.get(i).getId() == pointOfInterestId)
            {
                PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
                TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, i);
                tabletPointOfInterestFragment.setViewPagerCurrentItem(position);
            }
        }
    }
    
    /**
     * Tells the page fragment of each point with this id to switch its favourite button; a failure
     * is logged and the loop goes on.
     */
    public void removeFavorite(int pointOfInterestId)
    {
        for(int i=0;i <  pointsOfInterest.size(); i++)
        { 
            if(pointsOfInterest.get(i).getId() == pointOfInterestId)
            {
                PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
                TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, i);
                try
                {
                    tabletPointOfInterestFragment.switchFavoriteButton();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Starts the visit timer of the page at the adapter's current index; if no pager or adapter
     * exists yet, the resulting exception is caught and logged.
     */
    public void startVisitTime()
    {
        try
        {
            PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
            
            TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, pagerAdapter.getCurrentIndex());
            tabletPointOfInterestFragment.startVisitTime();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }       
    
    /**
     * Same lookup as startVisitTime, ending the current page's visit timer.
     */
    public void finishVisitTime()
    {
        try
        {
            PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
            
            TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, pagerAdapter.getCurrentIndex());
            tabletPointOfInterestFragment.finishVisitTime();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }   
    
    /**
     * Stores one action as a JSON array of a single object with the current latitude and
     * longitude, the formatted current time as date_add, type 1 and a details object mapping "1"
     * to the category id, under the user id from preferences (0 when none is stored). Any
     * exception, such as a missing current location, is logged and the action is not stored.
     */
    public void sendSearchAction(int categoryId)
    {
        try
        {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
             
            String preferencesName = getResources().getString(R.string.app_preferences);
            SharedPreferences sharedPreferences = activity.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
            int userId = sharedPreferences.getInt("userId", 0);

            Location currentLocation = QuadedorLocationManager.getInstance().getCurrentLocation();
            
            String date = ActionSender.DATE_FORMAT.format(Calendar.getInstance().getTime());
            
            jsonObject.put("latitude", currentLocation.getLatitude());
            jsonObject.put("longitude", currentLocation.getLongitude());
            jsonObject.put("date_add", date);
            jsonObject.put("type", 1);

            JSONObject details = new JSONObject();
            details.put("1", categoryId);
            
            jsonObject.put("details", details);
            
            jsonArray.put(jsonObject);
            
            ActionSender actionSender = new ActionSender(activity);
            actionSender.storeAction(userId, jsonArray.toString());

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Makes the drop-down visible and slides it down from one own height above to its place in 200
     * ms, while the arrow is flipped vertically about its centre and kept flipped by fill-after.
     */
    private void showSubcategories()
    {
        if(subcategoriesScrollView.getVisibility() != View.VISIBLE)
        {
            subcategoriesScrollView.setVisibility(View.VISIBLE);
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
            translateAnimation.setDuration(200);
            subcategoriesScrollView.startAnimation(translateAnimation);
            
            ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1, 1, -1, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(200);
            scaleAnimation.setFillAfter(true);
            subcategoryArrowImageView.startAnimation(scaleAnimation);
        }
    }
    
    /**
     * Slides the drop-down up in 200 ms, makes it INVISIBLE, then posts runnable. When it is
     * already INVISIBLE, only runnable is posted, so selectSubcategory's follow-up runs either
     * way.
     */
    private void hideSubcategories(final Runnable runnable)
    {
        if(subcategoriesScrollView.getVisibility() == View.INVISIBLE)
        {
            subcategoriesScrollView.post(runnable);
        }
        else
        {
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
            translateAnimation.setDuration(200);
            translateAnimation.setAnimationListener(new AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }
                
                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
                
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    subcategoriesScrollView.setVisibility(View.INVISIBLE);
                    subcategoriesScrollView.post(runnable);
                }
            });
            subcategoriesScrollView.startAnimation(translateAnimation);
            
            // Scales the arrow's Y from -1 back to 1, undoing the flip from showSubcategories.
            ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1, -1, 1, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(200);
            scaleAnimation.setFillAfter(true);
            subcategoryArrowImageView.startAnimation(scaleAnimation);
        }
    }
    
    /**
     * Builds strip cells on a worker thread. The first screenful is added in one UI step after
     * clearing the strip and adding a leading logo, the rest are added one per UI post, then a
     * trailing logo is added and a pending argument point is opened. Every step first checks that
     * its generation still matches listFillerCode.
     */
    private class PointOfInterestAdderTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Generation this task belongs to; compared against listFillerCode before each step.
         */
        private int taskListFillerCode;
        private int firstSetSize;
        /**
         * Activity and list are captured at creation so a later detach or reassignment of
         * pointsOfInterest does not change what this run builds.
         */
        private final Activity taskActivity;
        private final ArrayList<PointOfInterest> taskPointsOfInterest;
        
        public PointOfInterestAdderTask(int listFillerCode, int firstSetSize)
        {
            this.taskListFillerCode = listFillerCode;
            this.firstSetSize = firstSetSize;
            this.taskActivity = activity;
            this.taskPointsOfInterest = new ArrayList<PointOfInterest>(pointsOfInterest);

            // The first set cannot exceed the point count, e.g. 3 cells fit but only 2 points
            // gives 2.
            if(firstSetSize > pointsOfInterest.size())
            {
                this.firstSetSize = pointsOfInterest.size();
            }
        }
        
        @Override
        protected Void doInBackground(Void... params)
        {
            int i;
            final ArrayList<View> firstCells = new ArrayList<View>();
            
            // Stops early if a newer fill has started.
            for(i=0;i<firstSetSize&&taskListFillerCode==listFillerCode;i++)
            {
                View cell = createPointsOfInterestListCell(i,taskPointsOfInterest.get(i));
                firstCells.add(cell);
            }
            
            if(taskListFillerCode == listFillerCode)
            {
                taskActivity.runOnUiThread(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        // Checked again on the UI thread because a newer fill may have started
                        // after this was posted.
                        if(taskListFillerCode != listFillerCode)
                        {
                            return;
                        }
                        pointsOfInterestLayout.removeAllViews();
                        
                        // With no points the logo fills the whole screen width alone. Otherwise it
                        // is half the screen minus half a cell wide, e.g. 640 - 215 = 425 px on a
                        // 1280 px screen with 430 px cells, so the first cell can be centred.
                        if(pointsOfInterest.size() == 0)
                        {
                            ImageView logoImageView = new ImageView(activity);
                            logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
                            // The logo is hidden (GONE) when this check returns true.
                            if(Quadedor.showQuadedorLogo())
                            {
                                logoImageView.setVisibility(View.GONE);
                            }
                            LayoutParams logoImageViewLayoutParams = new LayoutParams(getResources().getDisplayMetrics().widthPixels, LayoutParams.WRAP_CONTENT);
                            logoImageView.setLayoutParams(logoImageViewLayoutParams);
                            pointsOfInterestLayout.addView(logoImageView);
                        }
                        else
                        {
                            int logoWidth = (getResources().getDisplayMetrics().widthPixels/2) - ((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215, getResources().getDisplayMetrics())/2);
                            ImageView logoImageView = new ImageView(activity);
                            logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
                            if(Quadedor.showQuadedorLogo())
                            {
                                logoImageView.setVisibility(View.GONE);
                            }
                            LayoutParams logoImageViewLayoutParams = new LayoutParams(logoWidth, LayoutParams.WRAP_CONTENT);
                            logoImageView.setLayoutParams(logoImageViewLayoutParams);
                            pointsOfInterestLayout.addView(logoImageView);
                        }
                        for(View cell: firstCells)
                        {
                            pointsOfInterestLayout.addView(cell);
                        }
                    }
                });
                
                // Remaining cells, each posted to the UI thread as soon as it is built and dropped
                // if the generation has changed by then.
                for(i=firstSetSize;i<taskPointsOfInterest.size()&&taskListFillerCode==listFillerCode;i++)
                {
                    final View cell = createPointsOfInterestListCell(i, taskPointsOfInterest.get(i));
                    
                    taskActivity.runOnUiThread(new Runnable() 
                    {
                        @Override
                        public void run() 
                        {
                            if(taskListFillerCode == listFillerCode)
                            {
                                pointsOfInterestLayout.addView(cell);
                            }
                        }
                    });
                }

                if(taskListFillerCode == listFillerCode)
                {
                    taskActivity.runOnUiThread(new Runnable() 
                    {
                        @Override
                        public void run() 
                        {

                            if(taskListFillerCode != listFillerCode)
                            {
                                return;
                            }
                            // Trailing logo of the same width lets the last cell be scrolled to
                            // the centre.
                            int logoWidth = (getResources().getDisplayMetrics().widthPixels/2) - ((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215, getResources().getDisplayMetrics())/2);
                            ImageView logoImageView = new ImageView(activity);
                            logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
                            if(Quadedor.showQuadedorLogo())
                            {
                                logoImageView.setVisibility(View.GONE);
                            }
                            LayoutParams logoImageViewLayoutParams = new LayoutParams(logoWidth, LayoutParams.WRAP_CONTENT);
                            logoImageView.setLayoutParams(logoImageViewLayoutParams);
                            pointsOfInterestLayout.addView(logoImageView);

                            // Once the cells are in the strip, a point id passed in arguments is opened
                            // once by a silent click on its cell, plus one for the logo. The id is then
                            // cleared so later fills do not reopen it.
                            if(pointOfInterestId.length() > 0)
                            {
                                for(PointOfInterest pointOfInterest: pointsOfInterest)
                                {
                                    if(String.valueOf(pointOfInterest.getId()).equals(pointOfInterestId))
                                    {
                                        View view = pointsOfInterestLayout.getChildAt(pointsOfInterest.indexOf(pointOfInterest) + 1);
                            
                                        if(view != null)
                                        {
                                            // Sound is off only for this programmatic click so
                                            // opening the point makes no click sound.
                                            view.setSoundEffectsEnabled(false);
                                            view.performClick();
                                            view.setSoundEffectsEnabled(true);
                                        }
                                    }
                                }
                                pointOfInterestId = "";
                            }
                        }
                    });
                }
            }
            return null;
        }
    }
    
    /**
     * Loads one thumbnail into a cell. A file already in app storage under the image name is
     * decoded; otherwise an image of a density-based size is downloaded into that file and
     * decoded, and if that fails the partial file is deleted and the image is decoded straight
     * from the network without caching.
     */
    private class ThumbLoaderTask extends AsyncTask<String, Void, Void>
    {
        /**
         * Held weakly so a cell discarded by a newer fill can be collected while its download
         * runs.
         */
        private final WeakReference<ImageView> imageViewReference;
        private Bitmap bitmap;
        
        public ThumbLoaderTask(ImageView imageView)
        {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Void doInBackground(String... params)
        {
            try
            {
                // Same private-files location that openFileOutput writes to below, so a completed
                // download is found here next time.
                File filePath = activity.getFileStreamPath(params[0]);
                
                if(filePath.exists())
                {
                    bitmap = BitmapFactory.decodeFile(filePath.toString());
                }
                else
                {
                    float screenDensity = getResources().getDisplayMetrics().density;
                    String density;
                    
                    // Picks one of three size strings by screen density: below 1.5, from 1.5 to
                    // below 2, and 2 or more, e.g. density 1.5 picks "561x313".
                    if(screenDensity < 1.5f)
                    {
                        density = "420x234";
                    }
                    else if(screenDensity >= 1.5f && screenDensity < 2)
                    {
                        density = "561x313";
                    }
                    else
                    {
                        density = "625x349";
                    }

                    String imageUrl = URLManager.getInstance().getImage2(density, params[0]);
                    
                    try
                    {
                        URL url = new URL(imageUrl);
                        URLConnection conexion = url.openConnection();
                        // Connecting is limited to 12 seconds; a timeout goes to the fallback
                        // below.
                        conexion.setConnectTimeout(12 * 1000);
                        conexion.connect();
                        
                        InputStream input = new BufferedInputStream(conexion.getInputStream());
                        OutputStream output = activity.openFileOutput(params[0], Context.MODE_PRIVATE);
                        
                        // Copies in 1 KB chunks into the app's private file.
                        byte[] data = new byte[1024];
                        
                        int count = 0;
                        while((count = input.read(data)) != -1)
                        {
                            output.write(data, 0, count);
                        }
                         
                        output.flush();
                        output.close();
                        input.close();
                        
                        File filePath2 = activity.getFileStreamPath(params[0]);
                        if(filePath2.exists())
                        {
                            bitmap = BitmapFactory.decodeFile(filePath2.toString());
                        }
                    }
                    catch (Exception e)
                    {
                        // Removes a partly written file so it is not taken as cached on the next
                        // load.
                        File file = activity.getFileStreamPath(params[0]);
                        if(file.exists())
                        {
                            file.delete();
                        }
                        // Fallback decode directly from the network; if this also fails the outer
                        // catch logs it and no image is set.
                        bitmap = BitmapFactory.decodeStream(new URL(imageUrl).openConnection().getInputStream());
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }
        
        
        /**
         * Runs on the UI thread. Sets the bitmap if the cell still exists and records it in thumbs
         * at the cell's strip position so later refills and onDestroy can recycle it; exceptions
         * are logged.
         */
        @Override
        protected void onPostExecute(Void result) 
        {
            try
            {
                if(bitmap != null)
                {
                    ImageView imageView = imageViewReference.get();
                    if(imageView != null)
                    {
                        imageView.setImageBitmap(bitmap);
                        View parentView = (View) imageView.getParent();
                        int index = pointsOfInterestLayout.indexOfChild(parentView);
                        thumbs.add(index, bitmap);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Page adapter over pointsOfInterest that also listens for page changes to keep the strip in
     * step and to move the visit timer from the old page to the new one.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener
    {
        private final ViewPager mViewPager;
        /**
         * Page whose visit timer is running; used to finish it when another page is selected.
         */
        private int currentIndex;
        
        /**
         * Attaches itself to pager as adapter and page listener and moves to index, which
         * selectSubcategory always passes as 0.
         */
        public PagerAdapter(ViewPager pager, int index) 
        {
            super(getChildFragmentManager());
            mViewPager = pager;
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
            mViewPager.setCurrentItem(index);
            currentIndex = index;
        }
        
        public int getCurrentIndex()
        {
            return currentIndex;
        }

        @Override
        public int getCount()
        {
            // Read from the current list, which filterPointsOfInterest has already loaded when the
            // adapter is created.
            return pointsOfInterest.size();
        }
        
        @Override
        public Fragment getItem(int position)
        {
            int categoryId;
            
            // With the "All" row, row 0 is reported as the parent category and any other row is
            // taken minus one, as a subcategory; without it, rows map directly onto subcategories.
            if(allIncluded && selectedSubcategoryIndex == 0)
            {
                categoryId = subcategories.get(selectedSubcategoryIndex).getParentId();
            }
            else
            {
                categoryId = subcategories.get(allIncluded ? selectedSubcategoryIndex - 1 : selectedSubcategoryIndex).getId();
            }

            
            // Each page gets the point's id as a string, -1 and the category id worked out above.
            TabletPointOfInterestFragment tabletPointOfInterestFragment = TabletPointOfInterestFragment.newInstance(pointsOfInterest.get(position).getId() + "", -1, categoryId);
            
            // A page created for the current index starts its visit timer right away, since no
            // page-selected event fires for it.
            if(position == currentIndex)
            {
                tabletPointOfInterestFragment.startVisitTime();
            }
            
            return tabletPointOfInterestFragment;
        }
        
        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes the pager recreate every page whenever the data set is reported
            // as changed.
            return POSITION_NONE;
        }
        
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        /**
         * position is a pager index, so the strip is centred on child position + 1; the old page's
         * visit timer is finished and the new page's started, each in its own try so one failure
         * does not skip the other.
         */
        @Override
        public void onPageSelected(int position)
        {
            centerPointOfInterest(position + 1);
            
            try
            {
                TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) instantiateItem(viewPager, currentIndex);
                tabletPointOfInterestFragment.finishVisitTime();
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            
            try
            {
                TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) instantiateItem(viewPager, position);
                
                tabletPointOfInterestFragment.startVisitTime();
                
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }

            // Updated last, so the finish call above still targets the previous page.
            currentIndex = position;
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
        }
    }
}
