/*
 * Drives a tablet search screen: a query of three or more characters is looked up through
 * CityContentManager and sorted by distance. The top-level categories that hold any result become
 * a horizontal selector headed by an "All" entry, and picking an entry filters the results into
 * subcategoryPointsOfInterest. That filtered list then feeds three views in step: the markers of a
 * child GoogleMapFragment, a horizontal strip of result cells built by a background task, and a
 * ViewPager of detail fragments shown over a darkened overlay. The strip starts with one spacer
 * image, so cell i sits at child i + 1 and matches pager page i, and callers convert with +1 and
 * -1 throughout. The volatile counter listFillerCode marks the current strip fill, and every
 * queued strip update from an older fill, or from after detach, checks it and does nothing.
 */
package com.quadedor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.location.Location;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.quadedor.data.Category;
import com.quadedor.data.PointOfInterest;
import com.quadedor.database.CityContentManager;
import com.quadedor.manager.StyleManager;
import com.quadedor.manager.QuadedorLocationManager;
import com.quadedor.network.URLManager;
import com.quadedor.util.ActionSender;
import com.quadedor.util.listeners.TabletGoogleMapMarkerSelectorClickListener;
import com.quadedor.util.views.SearchRelativeLayout;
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

/**
 * Most methods read the view fields set in onCreateView, so they assume it has already run.
 */
public class TabletSearchFragment extends Fragment
{
	// Activity
	public Activity activity;
		
	// Variables
	private SearchRelativeLayout mainLayout;
	/**
	 * Category selector strip; its child indexes match those built in fillSubcategoriesList, where
	 * child 0 is a spacer and child 1 is "All".
	 */
	private SelectorHorizontalScrollView selectorScrollView;
	/**
	 * Scroll container of the result strip, scrolled back to the start on each category change.
	 */
	private SelectorHorizontalScrollView pointsOfInterestScrollView;
	private FrameLayout mapFragmentLayout;
	private FrameLayout viewPagerLayout;
	private ViewPager viewPager;
	/**
	 * Result strip children: a leading spacer logo, one cell per filtered point, then a trailing
	 * spacer logo once the fill completes.
	 */
	private LinearLayout pointsOfInterestLayout;
	/**
	 * Thumbnails shown in the current strip; fillPointsOfInterestList recycles and clears them,
	 * and ThumbLoaderTask inserts at the cell's child index.
	 */
	private ArrayList<Bitmap> thumbs;
	/**
	 * Top-level categories holding at least one current result, in the order CityContentManager
	 * returns them; selector child k maps to entry k - 2.
	 */
	private ArrayList<Category> subcategories;
	/**
	 * All current search results, ordered by distance; empty when the query is shorter than three
	 * characters.
	 */
	private ArrayList<PointOfInterest> pointsOfInterest;
	/**
	 * Results of the selected category; this one list backs the pager, the markers and the strip,
	 * so index i means page i, marker i and strip child i + 1.
	 */
	private ArrayList<PointOfInterest> subcategoryPointsOfInterest;
	private GoogleMapFragment googleMapFragment;
	/**
	 * Strip child index of the highlighted cell, or -1 when none is highlighted.
	 */
	private int selectedPointOfInterestIndex;
	/**
	 * Selector child index currently chosen; -1 makes the next selectSubcategory call run whatever
	 * index it gets.
	 */
	private int selectedSubcategoryIndex;
	/**
	 * Last query of three or more characters; a cell click records it as a search action.
	 */
	private String lastQuery;
	/**
	 * Query already recorded by sendSearchAction, so further clicks for the same query record
	 * nothing more.
	 */
	private String lastActionSearchText;
	/**
	 * Generation number of the strip fill, incremented per fill and on detach;
	 * PointOfInterestAdderTask compares it from both the background and UI threads, hence
	 * volatile.
	 */
	private volatile int listFillerCode;
	
	public static TabletSearchFragment newInstance()
	{	
		return new TabletSearchFragment();
	}
	
	public SearchRelativeLayout getMainLayout()
	{
		return mainLayout;
	}
	
	/**
	 * Keeps the host activity for later casts to MainActivity and for resources, preferences,
	 * inflation and UI-thread posts.
	 */
	@Override
	public void onAttach(Activity activity)
    {
        super.onAttach(activity);      
        try
        {                       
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
        // Bumping the generation stops a running adder task from building more cells and makes its
        // queued strip updates return early.
        listFillerCode++;
        activity = null;   
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Starting with no selected category means the first selectSubcategory(1) is not skipped
		// as a repeat; the lists exist from here so performSearch can clear them.
		listFillerCode = 0;
		selectedSubcategoryIndex = -1;
		pointsOfInterest = new ArrayList<PointOfInterest>();
		subcategoryPointsOfInterest= new ArrayList<PointOfInterest>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mainLayout = (SearchRelativeLayout)inflater.inflate(R.layout.fragment_search, container, false);
		if(mainLayout != null)
		{
			View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);
			mapFragmentLayout = (FrameLayout)mainLayout.findViewById(R.id.frameLayoutMap);
			viewPagerLayout = (FrameLayout)mainLayout.findViewById(R.id.frameLayoutViewPager);
			selectorScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewSubcategories);
			pointsOfInterestScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewPointsOfInterest);
			pointsOfInterestLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutPointsOfInterest);
			// The cast throws ClassCastException if the host activity is not a MainActivity.
			mainLayout.setMainActivity((MainActivity)activity);
			mainLayout.setSearchFragment(this);
			
			// Hacer transparente el fondo negro
			AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 0.0f);
			alphaAnimation.setDuration(1);
			// Fill-after keeps the overlay at alpha 0 once the 1 ms animation ends, so it stays
			// invisible until showViewPager fades it in.
			alphaAnimation.setFillAfter(true);
			blackLayout.startAnimation(alphaAnimation);
			
			// Needs mainLayout already inflated, since it looks up the pointer ImageView there.
			drawPointer();
				
			// This runnable is queued before googleMapFragment is assigned below, but it runs
			// later on the UI thread, so it reads the instance created here.
			mapFragmentLayout.post(new Runnable()
			{
				@Override
				public void run()
				{
					googleMapFragment.setOnMarkerClickListener(new TabletGoogleMapMarkerSelectorClickListener((MainActivity)activity, googleMapFragment));
					googleMapFragment.setInfoWindowAdapter(getLayoutInflater(null));
				}
			});
			
			pointsOfInterestScrollView.setMainActivity((MainActivity)activity);
			
			// The map fragment is added to the child fragment manager inside frameLayoutMap;
			// setMapMarkers and centerPointsOfInterestOnMap later talk to it through this field.
			googleMapFragment = GoogleMapFragment.newInstance(true);
			FragmentTransaction fragmentTransaction = this.getChildFragmentManager().beginTransaction();
			fragmentTransaction.add(mapFragmentLayout.getId(), googleMapFragment);
			fragmentTransaction.commit();			
		}
		
		// An empty query clears the results, so the selector holds only "All" and the strip shows
		// the full-width logo until a real search runs.
		performSearch("");

        // Ocultar el layout
        mainLayout.setVisibility(View.INVISIBLE);
		
		return mainLayout;
	}
	
	public void performSearch(String query)
	{
		try
		{
            // For example "ca" clears the results, while "caf" queries the database and replaces
            // the list.
            if(query.length() >= 3) //If the length of the search is less than 3 does not search
            {
                lastQuery = query;
                // Assigns a new list rather than filling the old one; PointOfInterestAdderTask
                // works from its own snapshot, so a running task is not affected.
                pointsOfInterest = CityContentManager.getPointsOfInterestBySearch(query, 0, 20, activity);
                // Sorting by distance sets both the strip order and the numbers shown on the
                // cells, which are index + 1.
                pointsOfInterest = PointOfInterest.orderPointsOfInterestByDistance(pointsOfInterest);
            }
            else
            {
                // Clearing keeps the same list object, so getCategories then finds no category and
                // the selector shows only "All".
                pointsOfInterest.clear();
            }

			// Crear las subcategorias
			getCategories();		
			
			// Limpiar la informacion
			selectedPointOfInterestIndex = -1;
						
			// View Pager
			if(viewPagerLayout.getVisibility() == View.VISIBLE)
				hideViewPager();
			
			// Limpiar view pager
			viewPagerLayout.removeAllViews();
			
			// Agregar el view pager al layout
			viewPager = new ViewPager(activity);
			// Every pager gets the same fixed id; the old pager is removed first, and
			// FragmentStatePagerAdapter needs a container id to attach page fragments.
			viewPager.setId(123454321);
			viewPager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));			
			// The adapter constructor installs itself as the pager's adapter and page listener, so
			// no reference to it is kept here.
			new PagerAdapter(viewPager, 0);
			viewPagerLayout.addView(viewPager);
			
			// Poblar la lista de subcategorias
			fillSubcategoriesList();
		}
		catch(Exception e)
		{
			// A null query, a missing view or a database failure ends here, possibly after part of
			// the screen has already been rebuilt.
			e.printStackTrace();
		}
	}
	
	private void getCategories()
	{
		// Parent id "0" gives the top-level categories; the loops below narrow them to those that
		// contain a current result.
		subcategories = CityContentManager.getCategoriesByParentId("0", activity);		
		ArrayList<Integer> categoriesIdsForAdding = new ArrayList<Integer>();
		
		// Determinar cuales categorias padre se deben mostrar
		for(PointOfInterest pointOfInterest : pointsOfInterest)
		{
			Category category = CityContentManager.getCategoryById("" + pointOfInterest.getCategoryId(), activity);
			// Only one level is climbed: a point whose category's parent also has a parent keeps a
			// middle-level id and matches no top-level entry.
			if(category.getParentId() != 0)
			{
				category = CityContentManager.getCategoryById("" + category.getParentId(), activity);
			}
			
			// A top-level id is stored once however many results fall under it.
			if(!categoriesIdsForAdding.contains(category.getId()))
				categoriesIdsForAdding.add(category.getId());
		}
		
		// Remover las categorias que no se deben mostrar
		for(int i = subcategories.size() - 1; i >= 0; i--)
		{
			// Walking from the end means each removal only shifts entries already checked.
			if(!categoriesIdsForAdding.contains(subcategories.get(i).getId()))
			{
				subcategories.remove(i);
			}
		}
	}
	
	protected void drawPointer()
    {
    	int arrowWidth = (int) getResources().getDimension(R.dimen.pointer_width);
		// An even width makes arrowWidth / 2 an exact centre; for example 15 px becomes 16 px and
		// the tip sits at x = 8.
		if(arrowWidth % 2 != 0)
		{
			arrowWidth++;
		}
		
    	int arrowHeight = (int) getResources().getDimension(R.dimen.pointer_height);
    	// ARGB_8888 keeps the area outside the triangle transparent.
    	Bitmap bitmap = Bitmap.createBitmap(arrowWidth, arrowHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);       
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.now_color));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);               
        paint.setAntiAlias(true);
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);         
        // Traces a downward triangle: the full top edge at y = 0 and the tip at the bottom centre.
        path.moveTo(0, 0);
        path.lineTo(arrowWidth / 2, arrowHeight);
        path.lineTo(arrowWidth, 0);
        path.lineTo(0, 0);
        path.close();
        canvas.drawPath(path, paint);         
        ImageView pointerImageView = (ImageView) mainLayout.findViewById(R.id.imageViewPointer);
        pointerImageView.setImageBitmap(bitmap);
    }
    
	private void fillSubcategoriesList()
	{
		// Reset so the selectSubcategory(1) call at the end always runs, even if "All" was
		// selected before.
		selectedSubcategoryIndex = -1;
		
		// Obtener la referencia de la sublinearlayout
		LinearLayout subcategoriesLayout = (LinearLayout)mainLayout.findViewById(R.id.linearLayoutSubcategories);
		// Limpiar la sublinearlayout
		subcategoriesLayout.removeAllViews();
		
		// The typeface is loaded once here and shared by every label in this fill.
		Typeface helveticaTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf");
		
		// Obtener el margen real de los padding
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());	

		// Construir el TextView de Todos
		TextView allTextView = new TextView(activity);
		allTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		allTextView.setGravity(Gravity.CENTER_VERTICAL);
		allTextView.setPadding(margin, 0, margin, 0);
		allTextView.setTypeface(helveticaTypeface);
		allTextView.setText(getResources().getString(R.string.all));
		allTextView.setTextColor(Color.WHITE);
		allTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		
		allTextView.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// "All" is child 1 because the leading spacer takes child 0.
					selectSubcategory(1);
				}
			}
		);
		
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Measuring with UNSPECIFIED gives the label's natural width before it is laid out.
		int w = MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
		int h = MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
		allTextView.measure(w, h);
		// The spacer lets the first label scroll to the screen centre; for example a 1280 px
		// screen and a 60 px label give 640 - 30 = 610 px.
		int width = displayMetrics.widthPixels / 2 - ((int) allTextView.getMeasuredWidth()) / 2;
		
		ImageView empty = new ImageView(activity);
		// A 1 px high ImageView serves only as horizontal padding and is skipped by
		// highlightTextAtPosition.
		empty.setLayoutParams(new LayoutParams(width, 1));
		
		subcategoriesLayout.addView(empty);
		subcategoriesLayout.addView(allTextView);
		
		// Poblar la sublinearlayout
		for(Category subcategory : subcategories)
		{
			TextView textView = new TextView(activity);
			textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setPadding(margin, 0, margin, 0);
			textView.setTypeface(helveticaTypeface);
			textView.setText(subcategory.getName());
			textView.setTextColor(Color.DKGRAY);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			
			textView.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						LinearLayout parentLayout =  (LinearLayout) v.getParent();
						if (parentLayout != null)
						{
							int viewIndex = parentLayout.indexOfChild(v);
							// The child index is passed as is, so the third child, the second
							// category label, selects index 3, which filterPointsOfInterest maps
							// to subcategories entry 1.
							selectSubcategory(viewIndex);
						}
					}
				}
			);
			
			subcategoriesLayout.addView(textView);
		}
		
		// Before the trailing spacer is added, the last child is the last category label, or "All"
		// when no category remains.
		TextView lastTextView = (TextView) subcategoriesLayout.getChildAt(subcategoriesLayout.getChildCount() - 1);
		if(lastTextView != null)
		{
			lastTextView.measure(w, h);
			// Sized the same way as the leading spacer so the last label can also be centred.
			width = displayMetrics.widthPixels / 2 - ((int) lastTextView.getMeasuredWidth()) / 2;
		}
		
		empty = new ImageView(activity);
		empty.setLayoutParams(new LayoutParams(width, 1));
		subcategoriesLayout.addView(empty);
		
		// Each rebuild starts on "All", which shows every current result.
		selectSubcategory(1);
	}
	
	private void selectSubcategory(final int subcategoryIndex)
	{
		// Selecting the already selected entry does nothing, so the strip and pager are not
		// rebuilt.
		if(selectedSubcategoryIndex != subcategoryIndex)
		{
			// An open detail pager would show pages of the old filter, so it is closed and its
			// views discarded before filtering again.
			if(viewPagerLayout.getVisibility() == View.VISIBLE)
				hideViewPager();
			
			viewPagerLayout.removeAllViews();
			
			selectedSubcategoryIndex = subcategoryIndex;
			
			// Centrar en el scroll view;
			selectorScrollView.centerChild(subcategoryIndex);
			
			// Resaltar el texto seleccionado
			highlightTextAtPosition(subcategoryIndex);
			
			// Starts the new result strip from its beginning.
			pointsOfInterestScrollView.smoothScrollTo(0, 0);
			
			// Filtrar los puntos de interes por la subcategoria
			Handler handler = new Handler();
			// Filtering is delayed by 150 ms and skipped if the fragment has been detached by
			// then, since it needs the activity for the pager and database lookups.
			handler.postDelayed(
				new Runnable()
				{
					@Override
					public void run()
					{
						if(activity != null)
							filterPointsOfInterest(subcategoryIndex);
					}
				}, 150
			);
		}
	}
	
	private void highlightTextAtPosition(int textViewIndex) 
    {
		LinearLayout subcategoriesLayout = (LinearLayout)mainLayout.findViewById(R.id.linearLayoutSubcategories);
    	for ( int i=0; i<subcategoriesLayout.getChildCount(); i++ ) 
    	{
    		// Only labels are recoloured; the ImageView spacers at both ends are skipped, yet the
    		// indexes still count them.
    		if ( subcategoriesLayout.getChildAt(i) instanceof TextView ) 
	        {
    			int color = Color.GRAY;
    			
	            if ( i == textViewIndex ) 
	                color = Color.WHITE;
	            
	            TextView textView = (TextView) subcategoriesLayout.getChildAt(i);
	            if(textView != null)
	            {
	            	textView.setTextColor(color);
	            }
	        }
    	}
    }
	
	private void filterPointsOfInterest(int subcategoryIndex)
	{
		subcategoryPointsOfInterest.clear();
	
		// Index 1 is the "All" label and copies every current result.
		if(subcategoryIndex == 1)
		{
			// Mostrar todos los puntos de interes correspondientes al query
			for(PointOfInterest pointOfInterest : pointsOfInterest)
			{
				subcategoryPointsOfInterest.add(pointOfInterest);
			}
		}
		else
		{
			// Selector child k maps to subcategories entry k - 2; for example child 2, the first
			// category, gives entry 0.
			int categoryId = subcategories.get(subcategoryIndex - 2).getId();
			
			// Verificar cuales puntos de interes se agregaran
			for(PointOfInterest pointOfInterest : pointsOfInterest)
			{
				if(pointOfInterest.getCategoryId() == categoryId)
				{
					subcategoryPointsOfInterest.add(pointOfInterest);
				}
				else
				{
					// A point whose own category differs is still kept when that category's direct
					// parent is the selected one.
					Category category = CityContentManager.getCategoryById("" + pointOfInterest.getCategoryId(), activity);
					if(category.getParentId() == categoryId)
					{
						subcategoryPointsOfInterest.add(pointOfInterest);
					}
				}
			}
		}
		
		// Agregar el view pager al layout
		viewPager = new ViewPager(activity);
		// The new pager is built after the filtered list is ready, so its adapter counts the new
		// results from the start.
		viewPager.setId(123454321);
		viewPager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));			
		new PagerAdapter(viewPager, 0);
		viewPagerLayout.addView(viewPager);
		
		// Posted to the map layout so markers and camera changes run after pending layout;
		// centerPointsOfInterestOnMap reads view heights.
		mapFragmentLayout.post(
			new Runnable()
			{
				@Override
				public void run()
				{
					setMapMarkers();
					centerPointsOfInterestOnMap();
				}
			}
		);	
		
		// Poblar la lista de puntos de interes
		Handler handler = new Handler();
		// The strip fill waits 400 ms before it starts.
		handler.postDelayed(
			new Runnable()
			{
				@Override
				public void run()
				{
					fillPointsOfInterestList();
				}
			}, 400
		);
	}
	
	private void fillPointsOfInterestList()
	{
		if(thumbs == null)
			thumbs = new ArrayList<Bitmap>(pointsOfInterest.size()); 
		else
		{
			// Thumbnails of the previous fill are recycled, which frees their pixel memory before
			// the new strip loads its own.
			for(Bitmap thumb : thumbs)
				if(thumb != null) thumb.recycle();
			
			thumbs.clear();	
		}
		
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		float cellWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215, displayMetrics);
		// The number of cells that fit on screen is built in the first batch; for example a 1280
		// px screen at density 1.5 gives 322.5 px cells and ceil(3.97) = 4.
		int firstCellsShown = (int) Math.ceil(displayMetrics.widthPixels / cellWidth);
		// The new generation number makes any earlier adder task stop and ignore its queued
		// updates.
		listFillerCode++;
		
		// Task para poblar la lista de puntos de interes
		new PointOfInterestAdderTask(listFillerCode, firstCellsShown).execute();
	}
	
	/**
	 * Called by PointOfInterestAdderTask from its background thread; inflates one strip cell for
	 * the point at filtered index index.
	 */
	private View createPointsOfInterestListCell(final int index, PointOfInterest pointOfInterest)
	{
		View view = getLayoutInflater(null).inflate(R.layout.cell_point_of_interest, pointsOfInterestLayout, false);			
		if(view != null)
		{
			// Referecia a la celda
			view.setTag(index);
			
			// Asignar el click listener
			view.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Crear el registro de la accion de buscar
						if(lastActionSearchText == null || (lastQuery != null && !lastQuery.equals(lastActionSearchText)))
						{
							sendSearchAction(lastQuery);
						}
						
						// Minus one for the leading spacer logo, so strip child 3 opens pager page
						// 2.
						int currentIndex = pointsOfInterestLayout.indexOfChild(v) - 1;
						
						// Centrar el elemento seleccionado en el scroll
						SelectorHorizontalScrollView horizontalScrollView = (SelectorHorizontalScrollView)mainLayout.findViewById(R.id.horizontalScrollViewPointsOfInterest);
						// Centres by raw child index, which includes the spacer.
						horizontalScrollView.centerChild(pointsOfInterestLayout.indexOfChild(v));
						
						// Ocultar el teclado
						((MainActivity)activity).hideKeyboard(null);
						
						// Mostrar el elemento seleccionado
						showPointOfInterest(currentIndex);			
					}
				}
			);
			
			ImageView photoImageView = (ImageView) view.findViewById(R.id.imageViewPhoto);
			TextView numberTextView = (TextView) view.findViewById(R.id.textViewNumber);
			TextView nameTextView = (TextView) view.findViewById(R.id.textViewName);
			TextView categoryTextView = (TextView) view.findViewById(R.id.textViewCategoryName);
			TextView distanceTextView = (TextView) view.findViewById(R.id.textViewDistance);		
		
			ArrayList<String> imageNames = CityContentManager.getImagesByPointOfInterestId("" + pointOfInterest.getId(), activity);

			// Points with no stored image keep the layout's default photo; otherwise only the
			// first image name is loaded.
			if(imageNames.size() > 0)
			{
				String imageName = imageNames.get(0);
				// The thumbnail loads asynchronously and is later added to thumbs at this cell's
				// child index.
				new ThumbLoaderTask(photoImageView).execute(imageName);
			}
			
			// Colocar el numero correspondiente al punto de interes del POIView
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, numberTextView);
			// The visible number is one-based, so index 0 shows "1".
			numberTextView.setText(String.valueOf(index + 1));
			
			// A point at exactly 0,0 has its number hidden but keeps its place in the strip and
			// its marker slot.
			if(pointOfInterest.getLatitude() == 0 && pointOfInterest.getLongitude() == 0) // Ocultar el numero
			{
				numberTextView.setVisibility(View.INVISIBLE);
			}
			
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, nameTextView);
			nameTextView.setText(pointOfInterest.getName().toUpperCase());
			
			Typeface helveticaTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf");
			categoryTextView.setTypeface(helveticaTypeface);
			categoryTextView.setText(CityContentManager.getCategoryNameById("" + pointOfInterest.getCategoryId(), activity));
			
			// Calcular distancia
			double distance = QuadedorLocationManager.getInstance().calculateDistanceToCurrentLocation(pointOfInterest.getLatitude(), pointOfInterest.getLongitude());
			String postfix;
			String preferencesName = getResources().getString(R.string.app_preferences);
			SharedPreferences settings = activity.getSharedPreferences(preferencesName, Activity.MODE_PRIVATE);
			// With no stored setting the unit defaults to kilometres.
			String unit = settings.getString("distanceUnit", "km");
			boolean showMiles = unit.equals("miles");
			if(showMiles)
			{
				// The distance is divided by 1.609 to convert to miles, so 16.09 becomes 10.
				distance /= 1.609;
				postfix = getResources().getString(R.string.miles);
			}
			else
			{
				postfix = getResources().getString(R.string.kilometers);
			}			
			
			String distanceString;
			// Distances of 1000 or more show no text; 100 to 999.99 show whole units, so 250.7
			// shows "250"; smaller values show two decimals, so 5.4321 shows "5.43".
			if(distance >= 1000)
			{
				distanceString = "";
			}
			else if(distance >= 100)
			{
				distanceString = "" + (int)distance;
				distanceString += " " + postfix;
			}
			else
			{	
				// String.format uses the default locale, so the decimal separator can be a comma.
				distanceString = String.format("%.2f", distance);
				distanceString += " " + postfix;
			}
			
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, distanceTextView);
			distanceTextView.setText(distanceString);
		}		
		
		return view;
	}
		
	public void centerPointOfInterest(int index)
	{
		// index is a strip child index, one more than the pager page.
		pointsOfInterestScrollView.centerChild(index);
		highlightGalleryCell(index);
		
		// Keeps the open pager on the same point; for example strip child 4 shows page 3.
		if(viewPagerLayout.getVisibility() == View.VISIBLE)
			viewPager.setCurrentItem(index - 1);
	}
	
	public void highlightGalleryCell(int index)
	{	
		// Clears the frame highlight of the previously selected cell before marking the new one.
		if(selectedPointOfInterestIndex != -1)
		{
			View lastSelectedView = pointsOfInterestLayout.getChildAt(selectedPointOfInterestIndex);
			if(lastSelectedView != null)
				lastSelectedView.findViewById(R.id.imageViewFrame).setSelected(false);
		}			
		
		// A child index outside the strip leaves no cell highlighted but is still stored.
		View cellView = pointsOfInterestLayout.getChildAt(index);
		if(cellView != null)
			cellView.findViewById(R.id.imageViewFrame).setSelected(true);
		
		selectedPointOfInterestIndex = index;
	}
	
	public void clickPointOfInterestIndexMapMarker(int index)
	{
		try
		{
			// index is a position in subcategoryPointsOfInterest; with the pager open the strip
			// and pager follow it through centerPointOfInterest.
			if(viewPagerLayout.getVisibility() == View.VISIBLE)
			{
				centerPointOfInterest(index + 1);
			}
			else
			{
				// With the pager closed, the marker is opened by id through
				// clickPointOfInterestMapMarker.
				int pointOfInterestId = subcategoryPointsOfInterest.get(index).getId();
				clickPointOfInterestMapMarker(pointOfInterestId);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void clickPointOfInterestMapMarker(int pointOfInterestId)
	{
		try
		{
			// Linear search by id; the loop stops at the first match.
			for(int i = 0; i < subcategoryPointsOfInterest.size(); i++)
			{
				if(pointOfInterestId == subcategoryPointsOfInterest.get(i).getId())
				{			
					try
					{
						// Marker index i matches position i because setMapMarkers received this
						// same list.
						googleMapFragment.clickMarker(i);
						hideViewPager();
					}
					catch(Exception e)
					{
						// If the map click fails, the strip cell for the point is centred and
						// highlighted instead.
						centerPointOfInterest(i + 1);
					}
					
					break;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void setMapMarkers()
	{
		// Markers are set from the filtered list, so marker positions match pager pages.
		googleMapFragment.setMapMarkers(subcategoryPointsOfInterest);
	}
		
	public void centerPointsOfInterestOnMap()
	{
		boolean hasCoordinates = false;
		
		ArrayList<LatLng> pointsOfInterestCoordinates = new ArrayList<LatLng>();
		
		for(PointOfInterest pointOfInterest : subcategoryPointsOfInterest)
		{
			if(!hasCoordinates)
			{
				if((pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0))
					hasCoordinates = true;
			}
			
			pointsOfInterestCoordinates.add(new LatLng(pointOfInterest.getLatitude(), pointOfInterest.getLongitude()));
		}
		
		// The selector strip overlaps the top of the map; for example a 60 px selector over a 600
		// px map gives 0.1.
		float topProportion = (float) selectorScrollView.getHeight() / mapFragmentLayout.getHeight();
		// Every filtered point is passed, including those at 0,0.
		googleMapFragment.centerCoordinatesListOnMapWithMargins(pointsOfInterestCoordinates, topProportion, 0, true);
	}
	
	public void showPointOfInterest(int index)
	{		
		// Moves to the page with smooth scrolling even while the pager is hidden, so it is already
		// on that page when shown.
		viewPager.setCurrentItem(index, true);
		// The pager is shown only from GONE, which is the state hideViewPager leaves it in.
		if(viewPagerLayout.getVisibility() == View.GONE)
		{
			showViewPager();
		}
	}
	
	private void showViewPager()
	{
		// Obtener la referencia del fondo transparente
		View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);
		
		// Oscurecer el fondo
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 0.9f);
		// Darkens the overlay to 0.9 alpha over 300 ms, with fill-after holding that level.
		alphaAnimation.setDuration(300);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setAnimationListener(
			new AnimationListener()
			{
				@Override
				public void onAnimationEnd(Animation animation)
				{
					// The pager becomes visible only after the fade, so it appears over a fully
					// darkened background.
					viewPagerLayout.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationStart(Animation animation)
				{					
				}
				
			}
		);
		blackLayout.startAnimation(alphaAnimation);
	}
	
	public void hideViewPager()
	{
		// The pager disappears at once while the overlay fades from 0.9 back to 0 over 300 ms.
		viewPagerLayout.setVisibility(View.GONE);
		
		// Obtener la referencia del fondo transparente
		View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);
		
		// Ocultar
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.9f, 0f);
		alphaAnimation.setDuration(300);
		alphaAnimation.setFillAfter(true);
		blackLayout.startAnimation(alphaAnimation);
	}
	
	public void sendSearchAction(String searchText)
    {
    	// Stored before the JSON is built, so a failed send is not retried for the same query.
    	lastActionSearchText = searchText;
    	
    	try
        {
        	JSONArray actions = new JSONArray();
        	JSONObject action = new JSONObject();
        	String preferencesName = getResources().getString(R.string.app_preferences);
        	SharedPreferences settings = activity.getSharedPreferences(preferencesName, Activity.MODE_PRIVATE);
        	// With no stored user id, 0 is sent.
        	int userId = settings.getInt("userId", 0);
        	Location location = QuadedorLocationManager.getInstance().getCurrentLocation();
        	// The date is formatted with ActionSender's shared format.
        	String date = ActionSender.DATE_FORMAT.format(Calendar.getInstance().getTime());
        	
        	// A null current location throws here and the action is not stored.
        	action.put("latitude", location.getLatitude());
        	action.put("longitude", location.getLongitude());
        	action.put("date_add", date);
        	// The action uses type 2, and its details object uses the matching key "2" for the
        	// search text.
        	action.put("type", 2);
        	
        	JSONObject details = new JSONObject();
        	details.put("2", searchText);
        	
        	action.put("details", details);
        	
        	actions.put(action);
        	
        	ActionSender actionSender = new ActionSender(activity);
        	// The array holds this single action and is handed to ActionSender as a string.
        	actionSender.storeAction(userId, actions.toString()); // Almacenar la accion de buscar
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }
		
	public void setViewPagerCurrentPosition(int position, int pointOfInterestId)
	{
		// Every page whose point has this id forwards the position, not only the first.
		for(int i = 0; i < subcategoryPointsOfInterest.size(); i++)
		{
			if(subcategoryPointsOfInterest.get(i).getId() == pointOfInterestId)
			{
				PagerAdapter pagerAdapter = (PagerAdapter)viewPager.getAdapter();
				// instantiateItem returns the fragment already held for that page or creates one
				// through getItem.
				TabletPointOfInterestFragment pointOfInterestFragment = (TabletPointOfInterestFragment)pagerAdapter.instantiateItem(viewPager, i);
				pointOfInterestFragment.setViewPagerCurrentItem(position);
			}
		}
	}
	
	public void removeFavorite(int pointOfInterestId)
	{
		// Scans the full result list and uses its index as the pager page; each match toggles the
		// favorite button of that page's fragment.
		for(int i = 0; i < pointsOfInterest.size(); i++)
		{
			if(pointsOfInterest.get(i).getId() == pointOfInterestId)
			{
				PagerAdapter pagerAdapter = (PagerAdapter)viewPager.getAdapter();
				TabletPointOfInterestFragment pointOfInterestFragment = (TabletPointOfInterestFragment)pagerAdapter.instantiateItem(viewPager, i);
				
				try
				{
					pointOfInterestFragment.switchFavoriteButton();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	// Comienza el tiempo de visita
	public void startVisitTime()
	{
        try
		{
        	PagerAdapter pagerAdapter = (PagerAdapter)viewPager.getAdapter();
        	// Uses the adapter's tracked page rather than asking the pager.
        	TabletPointOfInterestFragment pointOfInterestFragment = (TabletPointOfInterestFragment)pagerAdapter.instantiateItem(viewPager, pagerAdapter.getCurrentIndex());
        	pointOfInterestFragment.startVisitTime();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// Finaliza el tiempo de visita
	public void finishVisitTime()
	{
		try
		{
        	PagerAdapter pagerAdapter = (PagerAdapter)viewPager.getAdapter();
        	// Mirrors startVisitTime for the tracked page.
        	TabletPointOfInterestFragment pointOfInterestFragment = (TabletPointOfInterestFragment)pagerAdapter.instantiateItem(viewPager, pagerAdapter.getCurrentIndex());
        	pointOfInterestFragment.finishVisitTime();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Serves one detail fragment per filtered point and tracks the selected page so that only one
	 * visit timer runs at a time.
	 */
	private class PagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener
	{
        private final ViewPager mViewPager;
        private int currentIndex;

        public PagerAdapter(ViewPager pager, int currentIndex)
        {
            // Uses the child fragment manager, so page fragments live inside this fragment.
            super(getChildFragmentManager());
            mViewPager = pager;
            // Registering the adapter and listener here lets callers create it with new and keep
            // no reference.
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);            
            // currentIndex is stored after setCurrentItem, so if the pager reports a page
            // selection during that call, the listener still sees the old value.
            mViewPager.setCurrentItem(currentIndex);
            this.currentIndex = currentIndex;
        }
        
        public int getCurrentIndex()
        {
        	return currentIndex;
        }

        @Override
        public int getCount()
        {
            // Counts the live filtered list, so replacing its contents changes the page count
            // without a new adapter.
            return subcategoryPointsOfInterest.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            // Each page fragment receives the point id as a string, its position and -1.
            TabletPointOfInterestFragment pointOfInterestFragment = TabletPointOfInterestFragment.newInstance("" + subcategoryPointsOfInterest.get(position).getId(), position, -1);
            // The visit timer starts only for the page that is current when its fragment is
            // created.
            if(position == currentIndex)
            {
            	pointOfInterestFragment.startVisitTime();
            }
            return pointOfInterestFragment;
        }
        
        @Override
        public int getItemPosition(Object object)
        {
        	  // Always reporting POSITION_NONE makes any dataset change recreate every page.
        	  return POSITION_NONE;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position)
        {        
        	// Centrar la celda correspondiente a position
        	centerPointOfInterest(position + 1);  	
        	
        	// Terminar la visita
        	try
			{
        		// Ends the visit on the page that was current before this selection; it reads the
        		// fragment's viewPager field, the pager this adapter was built for.
        		TabletPointOfInterestFragment fragment = (TabletPointOfInterestFragment) instantiateItem(viewPager, currentIndex);
        		fragment.finishVisitTime();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
        	
        	// Comenzar la visita
        	try
			{
        		// Starts the visit on the newly selected page.
        		TabletPointOfInterestFragment fragment = (TabletPointOfInterestFragment) instantiateItem(viewPager, position);
        		fragment.startVisitTime();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
        	
        	// Updated last so the finish step above still sees the previous page.
        	currentIndex = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    } 
	
	private class PointOfInterestAdderTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * How many cells the first batch adds, capped at the number of points.
		 */
		private int firstSetSize;
		/**
		 * Generation number this task belongs to; a mismatch with listFillerCode stops the task.
		 */
		private int taskListFillerCode;
		private ArrayList<PointOfInterest> taskPointsOfInterest;
		
		public PointOfInterestAdderTask(int code, int firstSetSize)
		{
			super();
			
			taskListFillerCode = code;
			this.firstSetSize = firstSetSize;
			// The task reads its own copy, as the UI thread refills the list on the next filter.
			taskPointsOfInterest = new ArrayList<PointOfInterest>(subcategoryPointsOfInterest);
			
			// For example 4 visible cells with only 2 results give a first set of 2.
			if(firstSetSize > taskPointsOfInterest.size())
				this.firstSetSize = taskPointsOfInterest.size();
		}

		@Override
		protected Void doInBackground(Void... params)
		{			
			// The activity is read once so a later detach cannot make it null in the middle of the
			// task.
			final Activity taskActivity = activity;
			if(taskActivity == null)
				return null;
			final ArrayList<View> firstCells = new ArrayList<View>();
			
			// Agregar las celdas
			int i;
			// The cell loop also checks the generation, so a newer fill or a detach stops it
			// between cells.
			for(i = 0; i < firstSetSize && taskListFillerCode == listFillerCode; i++)
			{
				View view = createPointsOfInterestListCell(i, taskPointsOfInterest.get(i));
				firstCells.add(view);
			}
					
			// A task made stale while building the first batch posts nothing.
			if(taskListFillerCode == listFillerCode)
			{		
				// The first batch goes in one UI update, which removes the previous strip and adds
				// the logo and cells together.
				taskActivity.runOnUiThread(
					new Runnable()
					{
						@Override
						public void run()
						{
							// Checked again on the UI thread because a newer fill can start after
							// this update is posted.
							if(taskListFillerCode != listFillerCode)
								return;
							pointsOfInterestLayout.removeAllViews();
							
							// With no results, the logo takes the full screen width as the only
							// child.
							if(taskPointsOfInterest.size() == 0)
							{
								ImageView logoImageView = new ImageView(activity);
					
								logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));

                                // The logo's visibility becomes GONE when
                                // Quadedor.showQuadedorLogo() returns true, and a GONE view takes
                                // no layout space.
                                if(Quadedor.showQuadedorLogo())
                                {
                                    logoImageView.setVisibility(View.GONE);
                                }
								
								ViewGroup.LayoutParams logoImageViewLayoutParams = new ViewGroup.LayoutParams(getResources().getDisplayMetrics().widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
								logoImageView.setLayoutParams(logoImageViewLayoutParams);
					
								pointsOfInterestLayout.addView(logoImageView);
							}
							else
							{
								// The leading spacer lets the first cell scroll to the centre; for
								// example a 1280 px screen and a 322 px cell give 640 - 161 = 479
								// px.
								int logoWidth = getResources().getDisplayMetrics().widthPixels / 2 - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215, getResources().getDisplayMetrics()) / 2;
								
								ImageView logoImageView = new ImageView(activity);
					
								logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));

                                if(Quadedor.showQuadedorLogo())
                                {
                                    logoImageView.setVisibility(View.GONE);
                                }
								
								ViewGroup.LayoutParams logoImageViewLayoutParams = new ViewGroup.LayoutParams(logoWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
								logoImageView.setLayoutParams(logoImageViewLayoutParams);
					
								pointsOfInterestLayout.addView(logoImageView);
							}
							
							// Cells follow the spacer, so point i sits at child i + 1.
							for(final View cell : firstCells)
								pointsOfInterestLayout.addView(cell);
						}
					}
				);
						
				// Agregar el resto
				for(i = firstSetSize; i < taskPointsOfInterest.size() && taskListFillerCode == listFillerCode; i++)
				{
					// The remaining cells are built in the background and posted one by one.
					final View cell = createPointsOfInterestListCell(i, taskPointsOfInterest.get(i));
					
					taskActivity.runOnUiThread(
						new Runnable()
						{
							@Override
							public void run()
							{
								// A post from an older fill is dropped so it cannot add a cell to
								// the newer strip.
								if(taskListFillerCode != listFillerCode)
									return;
								pointsOfInterestLayout.addView(cell);
							}
						}
					);		
				}
					
				// The trailing spacer is added only if the task finished without being made stale.
				if(taskListFillerCode == listFillerCode)
				{
					taskActivity.runOnUiThread(
						new Runnable()
						{
							@Override
							public void run()
							{
								// Checked again on the UI thread for the same reason as the other
								// posts.
								if(taskListFillerCode != listFillerCode)
									return;
						
								int logoWidth = getResources().getDisplayMetrics().widthPixels / 2 - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215, getResources().getDisplayMetrics()) / 2;
							
								ImageView logoImageView = new ImageView(activity);
					
								logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));

                                if(Quadedor.showQuadedorLogo())
                                {
                                    logoImageView.setVisibility(View.GONE);
                                }

                                ViewGroup.LayoutParams logoImageViewLayoutParams = new ViewGroup.LayoutParams(logoWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
								logoImageView.setLayoutParams(logoImageViewLayoutParams);
					
								pointsOfInterestLayout.addView(logoImageView);
							}
						}
					);
				}
			}
			
			return null;
		}
		
	}
	
	private class ThumbLoaderTask extends AsyncTask<String, Void, Void>
	{
		private Bitmap bitmap;

		/**
		 * A weak reference does not keep the cell's ImageView alive while the image loads.
		 */
		private final WeakReference<ImageView> imageViewReference;
	
		public ThumbLoaderTask(ImageView imageView)
		{
			this.imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Void doInBackground(String... params)
		{
			try
			{
				// Looks in app-private file storage under the image name; a file found there is
				// decoded without any network access.
				File filePath = activity.getFileStreamPath(params[0]);
				if(filePath.exists()) // Ya existe
				{
					bitmap = BitmapFactory.decodeFile(filePath.toString());
				}
				else // Cargarla
				{
					float screenDensity = getResources().getDisplayMetrics().density;
					String sizes = "625x349";
					
					// Density below 1.5 asks for 420x234, from 1.5 up to 2 for 561x313, and 2 or
					// more for 625x349.
					if(screenDensity < 1.5f)
						sizes = "420x234"; // Menores a 1.5
					else if(screenDensity >= 1.5f && screenDensity < 2.0f)
						sizes = "561x313"; // Mayores o iguales a 1.5 y menor a 2
					else
						sizes = "625x349"; // Mayores o iguales a 2
					
					URLManager urlManager = URLManager.getInstance();
					// URLManager builds the address from the chosen size and the image name.
					String finalPath = urlManager.getImage2(sizes, params[0]);
					
					try
					{
						URL myFileUrl = new URL(finalPath);         
						URLConnection conn = myFileUrl.openConnection();
						// Waits at most 12 seconds to connect.
						conn.setConnectTimeout(12 * 1000);
						conn.connect();  
						
						InputStream is = new BufferedInputStream(conn.getInputStream());		
										
						OutputStream os = activity.openFileOutput(params[0], Activity.MODE_PRIVATE);
        		
						// The image is copied into private storage in 1024-byte chunks until read
						// returns -1, so later cells with this name load from disk.
						byte[] data = new byte[1024];
						int count;		
        		
						while((count = is.read(data)) != -1)
						{
							os.write(data, 0, count);
						}
		        
						os.flush();
						os.close();
		        
						is.close();
		        
						// Leer imagen del almacenamiento interno
						File imageCheck = activity.getFileStreamPath(params[0]);
						// The saved file is decoded only after the copy completes.
						if(imageCheck.exists()) // Ya existe
			        	{
							bitmap = BitmapFactory.decodeFile(imageCheck.toString());
			        	}
					}
					catch(Exception e)
					{
						// Borrar el archivo en el almacenamiento interno si existe
						File imageCheck = activity.getFileStreamPath(params[0]);
						// A partial file is deleted so a later load does not decode it as cached.
						if(imageCheck.exists())
							imageCheck.delete();
						
						// The retry decodes straight from the network without saving; if it throws
						// too, the outer catch leaves bitmap null.
						URL imageUrl = new URL(finalPath);
		    			URLConnection connection = imageUrl.openConnection();
		    			InputStream stream = connection.getInputStream();
		    			bitmap = BitmapFactory.decodeStream(stream);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			try
			{			
				// Asignar la imagen
				if(bitmap != null)
				{
					// The cell may already have been collected or detached, in which case the
					// bitmap is not shown or stored.
					final ImageView imageView = imageViewReference.get();
					if(imageView != null)
					{
						imageView.setImageBitmap(bitmap);
									
						View parent = (View) imageView.getParent();
						// The photo's parent is taken as the cell view, so its child index counts
						// the leading spacer.
						int index = pointsOfInterestLayout.indexOfChild(parent);
						// Insertion at that index throws if thumbs holds fewer entries; the catch
						// below then leaves the image shown but not stored for recycling.
						thumbs.add(index, bitmap);
					}
				}	
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
