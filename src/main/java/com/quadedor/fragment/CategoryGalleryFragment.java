/*
 * Shows a category's points of interest, or the points that have 360 photos, as a paged grid of
 * two-column rows inside a scroll view, 20 items per page. fillGallery fades the scroll view out.
 * filterPointsOfInterest then builds and orders the list, and a GalleryFillerTask builds the cell
 * views and attaches rows through the UI thread; reaching the bottom calls loadPage for the next
 * page. The loadingPage flag and the pagesLoaded counter are shared by these paths: loadPage sets
 * the flag, and the filler task clears it and advances the counter after each page. Each cell
 * loads its first image with a BitmapDecoderTask, from the app's file storage or by downloading it
 * there, and dims the other cells while held.
 */
package com.quadedor.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadedor.R;
import com.quadedor.data.Category;
import com.quadedor.data.PointOfInterest;
import com.quadedor.data.Route;
import com.quadedor.database.CityContentManager;
import com.quadedor.manager.StyleManager;
import com.quadedor.manager.QuadedorLocationManager;
import com.quadedor.network.URLManager;
import com.quadedor.util.views.ProgressiveScrollView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The CategoryGalleryFragment
 * Content is built in code
 * Extends <code>QuadedorFragment</code>
 * @see QuadedorFragment
 */
public class CategoryGalleryFragment extends QuadedorFragment {

    protected static final String TAG = "CategoryGalleryFragment";

    /**
     * Shown at the bottom while a page fills; the filler task resizes it and emptyGallery hides
     * it.
     */
    private RelativeLayout
            loadingLayout;
    /**
     * Vertical container whose children are rows, each a LinearLayout of one or two cells; the
     * highlight code and the filler task both rely on that shape.
     */
    private LinearLayout
            galleryLayout;
    private ProgressiveScrollView
            progressiveScrollView;
    /**
     * Spun by loadPage while a page fills and stopped by the filler task's onPostExecute.
     */
    private ImageView
            compassImageView;

    // Used to store the main category
    private Category
            category;
    private CategoryFragment
            categoryFragment;

    /**
     * Created when fillGallery's fade-out starts and dismissed by the filler task's onPostExecute.
     */
    private ProgressDialog
            progressDialog;

    // Keep track of the places to display
    private ArrayList<PointOfInterest>
            pointsOfInterest;

    // Keep track of the number of pages loaded
    private int
            pagesLoaded;

    // Boolean to keep track if there is a highlighted cell or not
    // This helps us to avoid double tap/touch when highlighting/normalizing gallery cells
    private boolean
            existsHighlightedCell;

    // Boolean to keep track if we are loading a new page or not
    // This helps us to avoid double loading pages when the bottom is reached if the user
    // scroll the screen really fast
    private boolean
            loadingPage;

    // Used to differentiate between normal and 360 galleries
    private boolean
            is360Gallery;

    /**
     * Stores the gallery type in the arguments, which onCreate reads back, so instances must come
     * from here; with the bare constructor getArguments would return null.
     */
    public static CategoryGalleryFragment newInstance(boolean is360Gallery){
        CategoryGalleryFragment fragment = new CategoryGalleryFragment();

        Bundle args = new Bundle(1);
        args.putBoolean("is360Gallery", is360Gallery);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Empty public constructor for the framework, which re-creates fragments through it; the
     * gallery type then comes from the saved arguments.
     */
    public CategoryGalleryFragment() {
    }

    /**
     * Returns how many 20-item pages have been filled since the list was last filtered;
     * filterPointsOfInterest resets it to zero.
     */
    public int getPagesLoaded() {
        return pagesLoaded;
    }

    /**
     * The fragment whose page count a non-360 gallery catches up to after each page; it must be
     * set before such a gallery finishes a page, since onPostExecute reads it without a null
     * check.
     */
    public void setCategoryFragment(CategoryFragment categoryFragment) {
        this.categoryFragment = categoryFragment;
    }

    @Override
    protected void requestRequestedOrientation() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void requestToolbarColor() {}

    @Override
    protected void requestToolbarTitle() {}

    @Override
    protected void requestToolbarLeftIcon() {}

    @Override
    protected void requestToolbarRightIcon() {}

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        is360Gallery = getArguments().getBoolean("is360Gallery");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_category_gallery, container, false);

        if (mainLayout != null) {

            progressiveScrollView = (ProgressiveScrollView) mainLayout.findViewById(R.id.progressiveScrollView);
            galleryLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutGallery);

            loadingLayout = (RelativeLayout) mainLayout.findViewById(R.id.relativeLayoutLoading);
            compassImageView = (ImageView) mainLayout.findViewById(R.id.imageViewLoadingCompass);

            // The scroll view runs this when scrolled to the bottom; the flag check drops repeat
            // calls while a page is still filling, and loadPage checks the flag again itself.
            progressiveScrollView.setBottomReachedAction(new Runnable() {
                @Override
                public void run() {
                    if (!loadingPage) {
                        loadPage();
                    }
                }
            });

            // Setting a click listener makes the root clickable, so taps on empty space are taken
            // here rather than reaching views behind the fragment; sound is off so those taps stay
            // silent.
            mainLayout.setSoundEffectsEnabled(false);
            mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { }
            });

        }

        return mainLayout;

    }

    /**
     * Starts a full rebuild for a category, which may be null only for the 360 gallery. A 250 ms
     * fade-out hides the old grid: its start opens a non-cancelable spinner dialog, and its end
     * clears the rows, shows the loading area, scrolls to the top, rebuilds the list and fills the
     * first page. fillAfter keeps the view faded until the filler task fades it back in.
     */
    public void fillGallery(Category category) {

        this.category = category;

        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(250);
        alphaAnimation.setFillAfter(true);

        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Loading...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                galleryLayout.removeAllViews();
                loadingLayout.setVisibility(View.VISIBLE);

                if (progressiveScrollView != null) {
                    progressiveScrollView.scrollTo(0, 0);
                }

                filterPointsOfInterest();
                new GalleryFillerTask().execute();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        progressiveScrollView.startAnimation(alphaAnimation);

    }

    /**
     * Rebuilds pointsOfInterest for the current category and resets pagesLoaded, so the next fill
     * starts from item 0. Only the category's direct subcategories, one level down, are merged in.
     * pointsOrder picks the sort: 0 by distance, 1 alphabetically, 2 by position; any other value
     * keeps the order the queries returned.
     */
    private void filterPointsOfInterest() {

        if (is360Gallery) {

            // With no category, the 360 gallery lists every point that has 360 photos, nearest
            // first.
            if (category == null) {

                pointsOfInterest = CityContentManager.getPointsOfInterestWith360Photos(activity);
                pointsOfInterest = PointOfInterest.orderPointsOfInterestByDistance(pointsOfInterest);

            } else {

                pointsOfInterest = CityContentManager.getPointsOfInterestWith360PhotosByCategoryId(String.valueOf(category.getId()), activity);

                // Add points of interest within subcategories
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

                // Highlighted holds comma-separated ids. Walking them from last to first and
                // moving each match to the front leaves them at the head in listed order: for
                // "7,3", 3 moves first, then 7 goes ahead of it, giving 7, 3, then the rest. Only
                // the first point with a given id moves. The break right after the move matters,
                // because continuing the for-each after the list changed would make its iterator
                // throw.
                if (category.getHighlighted().length() > 0) {

                    String []highlightedIds = category.getHighlighted().split(",");

                    for (int i = highlightedIds.length-1; i >= 0; i--) {

                        for (PointOfInterest pointOfInterest : pointsOfInterest) {

                            if (highlightedIds[i].equals(String.valueOf(pointOfInterest.getId()))) {
                                pointsOfInterest.remove(pointOfInterest);
                                pointsOfInterest.add(0, pointOfInterest);
                                break;
                            }

                        }

                    }

                }

            }

        } else {

            // A route keeps its points in the order of its id list, fetched one by one; the sort
            // below still applies, so a pointsOrder of 0, 1 or 2 overrides the route order.
            if (category instanceof Route) {

                pointsOfInterest = new ArrayList<>();

                ArrayList<String> pointsOfInterestIds = ((Route) category).getPointsOfInterestIds();
                for (String pointOfInterestId : pointsOfInterestIds) {
                    pointsOfInterest.add(CityContentManager.getPointOfInterestById(pointOfInterestId, activity));
                }

            } else {

                pointsOfInterest = CityContentManager.getPointsOfInterestByCategoryId(String.valueOf(category.getId()), activity);

                // Add points of interest within subcategories
                ArrayList<Category> subcategories = CityContentManager.getCategoriesByParentId(String.valueOf(category.getId()), activity);

                for (Category subcategory : subcategories) {
                    pointsOfInterest.addAll(CityContentManager.getPointsOfInterestByCategoryId(String.valueOf(subcategory.getId()), activity));
                }

            }

            if (category.getPointsOrder() == 0) {
                pointsOfInterest = PointOfInterest.orderPointsOfInterestByDistance(pointsOfInterest);
            } else if (category.getPointsOrder() == 1) {
                pointsOfInterest = PointOfInterest.orderPointsOfInterestAlphabetically(pointsOfInterest);
            } else if (category.getPointsOrder() == 2) {
                pointsOfInterest = PointOfInterest.orderPointsOfInterestByPosition(pointsOfInterest);
            }

            // Same front-moving of highlighted ids as in the 360 branch, in listed order.
            if (category.getHighlighted().length() > 0) {

                String []highlightedIds = category.getHighlighted().split(",");

                for (int i = highlightedIds.length-1; i >= 0; i--) {

                    for (PointOfInterest pointOfInterest : pointsOfInterest) {

                        if (highlightedIds[i].equals(String.valueOf(pointOfInterest.getId()))) {
                            pointsOfInterest.remove(pointOfInterest);
                            pointsOfInterest.add(0, pointOfInterest);
                            break;
                        }

                    }

                }

            }

        }

        pagesLoaded = 0;

    }

    /**
     * Builds one cell for a point. The parent only supplies layout params for inflation; the
     * caller attaches the cell. The tag, click, image, distance text and touch dimming are all set
     * up here.
     */
    private View createGalleryCell(final PointOfInterest pointOfInterest, ViewGroup parent, boolean isHighlighted) {

        View cellLayout;

        if (isHighlighted) {
            cellLayout = getLayoutInflater(null).inflate(R.layout.cell_category_gallery_highlighted, parent, false);
        } else {
            cellLayout = getLayoutInflater(null).inflate(R.layout.cell_category_gallery, parent, false);
        }

        if (cellLayout != null) {

            ImageView imageView = (ImageView) cellLayout.findViewById(R.id.imageViewImage);
            TextView nameTextView = (TextView) cellLayout.findViewById(R.id.textViewName);
            TextView distanceTextView = (TextView) cellLayout.findViewById(R.id.textViewDistance);

            LinearLayout.LayoutParams galleryLayoutParams = (LinearLayout.LayoutParams) galleryLayout.getLayoutParams();
            // The cell side is half the screen width after removing the gallery's left margin on
            // both sides: with a 1080 px width and a 24 px margin, (1080 - 48) / 2 = 516 px.
            // Highlighted cells take the full row width at that height; others are squares.
            int cellSize = getResources().getDisplayMetrics().widthPixels;

            if (galleryLayoutParams != null) {
                cellSize -= galleryLayoutParams.leftMargin*2;
            }

            cellSize /= 2;

            ViewGroup.LayoutParams cellLayoutParams;

            if (isHighlighted) {
                cellLayoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        cellSize
                );
            } else {
                cellLayoutParams = new ViewGroup.LayoutParams(
                        cellSize,
                        cellSize
                );
            }

            cellLayout.setLayoutParams(cellLayoutParams);
            // The tag is the point's index in pointsOfInterest, which is what the detail screen
            // receives; indexOf returns the first match, so a point listed twice tags both cells
            // with the earlier index.
            cellLayout.setTag(pointsOfInterest.indexOf(pointOfInterest));

            cellLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (is360Gallery) {

                        Category selectedCategory;

                        // The 360 gallery passes a new Category that carries only the current
                        // category id, or -1 when there is none, with fixed values in its other
                        // fields, rather than the category itself.
                        if (category == null) {
                            selectedCategory = new Category(-1, "", -2, "", 0, 0, "", "", "", false, false, false);
                        } else {
                            selectedCategory = new Category(category.getId(), "", -2, "", 0, 0, "", "", "", false, false, false);
                        }

                        activity.navigationFragment.showResourcesDetailed(selectedCategory, (int) v.getTag(), -1);

                    } else {
                        activity.navigationFragment.showResourcesDetailed(category, (int) v.getTag(), -1);
                    }

                }

            });

            // The placeholder shows until the background decode sets a bitmap; a point with no
            // images keeps it.
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.gallery_placeholder));

            ArrayList<String> imageNames = CityContentManager.getImagesByPointOfInterestId(String.valueOf(pointOfInterest.getId()), activity);

            if (imageNames.size() > 0) {
                String imageName = imageNames.get(0);
                new BitmapDecoderTask(imageView).execute(imageName);
            }

            StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, nameTextView);
            nameTextView.setText(pointOfInterest.getName());

            double distance = QuadedorLocationManager.getInstance().calculateDistanceToCurrentLocation(pointOfInterest.getLatitude(), pointOfInterest.getLongitude());

            String appPreferences = getResources().getString(R.string.app_preferences);
            // Distance is shown in the unit saved under "distanceUnit" in the app preferences,
            // which defaults to "km"; the miles branch divides by 1.609.
            String distanceUnit = activity.getSharedPreferences(appPreferences, Context.MODE_PRIVATE).getString("distanceUnit", "km");

            if (distanceUnit.equals("miles")) {
                distance = distance / 1.609;
                distanceUnit = getResources().getString(R.string.miles);
            } else {
                distanceUnit = getResources().getString(R.string.kilometers);
            }

            // Distances of 1000 or more in the chosen unit hide the distance row. From 100 up the
            // value is truncated to an integer, so 152.9 shows "152"; below that it keeps two
            // decimals, so 2.3456 shows "2.35", using the default locale's decimal separator.
            if (distance >= 1000) {

                cellLayout.findViewById(R.id.relativeLayoutDistance).setVisibility(View.GONE);

            } else {

                String distanceNumber;

                if (distance >= 100) {
                    distanceNumber = "" + (int) distance;
                } else {
                    distanceNumber = String.format("%.2f", distance);
                }

                String distanceText = distanceNumber + " " + distanceUnit;

                StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, distanceTextView);
                distanceTextView.setText(distanceText);

            }

            if (isHighlighted) {

                // Only the highlighted layout has a category label; it shows the name of the
                // point's own category, which may be a subcategory.
                TextView categoryTextView = (TextView)cellLayout.findViewById(R.id.textViewCategory);
                StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, categoryTextView);

                String categoryName = CityContentManager.getCategoryNameById(String.valueOf(pointOfInterest.getCategoryId()), activity);

                categoryTextView.setText(categoryName);

            }

            // Holding a cell for 80 ms dims every other cell. Lifting or cancelling earlier clears
            // animate, so the posted runnable does nothing and quick taps cause no dimming.
            // existsHighlightedCell is one fragment-wide flag, so only a release that follows a
            // dim restores the cells. Returning false lets the click listener still receive the
            // touch.
            cellLayout.setOnTouchListener(new View.OnTouchListener() {

                private boolean animate;

                @Override
                public boolean onTouch(final View v, MotionEvent event) {

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:

                            animate = true;

                            galleryLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (animate) {
                                        existsHighlightedCell = true;
                                        highlightGalleryCell(v);
                                    }
                                }
                            }, 80);

                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:

                            animate = false;

                            if (existsHighlightedCell) {
                                existsHighlightedCell = false;
                                normalizeGalleryCells(v);
                            }

                            break;
                    }

                    return false;
                }

            });

        }

        return cellLayout;

    }

    /**
     * Fades every cell except the touched one to half opacity over 200 ms; fillAfter keeps them
     * dimmed until normalizeGalleryCells runs the opposite animation. Each child of galleryLayout
     * is cast to a row holding one or two cells.
     */
    private void highlightGalleryCell(View cellView) {

        for (int i = 0 ; i < galleryLayout.getChildCount() ; ++i) {

            LinearLayout galleryRow = (LinearLayout) galleryLayout.getChildAt(i);

            if (galleryRow != null) {

                for (int j = 0 ; j < galleryRow.getChildCount() ; ++j) {

                    if (galleryRow.getChildAt(j) != cellView) {

                        View rowCell = galleryRow.getChildAt(j);

                        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0.5f);
                        alphaAnimation.setDuration(200);
                        alphaAnimation.setFillAfter(true);

                        if (rowCell != null) {
                            rowCell.startAnimation(alphaAnimation);
                        }

                    }

                }

            }

        }

    }

    /**
     * Reverses highlightGalleryCell, fading the other cells from half back to full opacity; the
     * touched cell was never dimmed, so it is skipped again.
     */
    private void normalizeGalleryCells(View cellView) {

        for (int i = 0 ; i < galleryLayout.getChildCount() ; ++i) {

            LinearLayout galleryRow = (LinearLayout) galleryLayout.getChildAt(i);

            if (galleryRow != null) {

                for (int j = 0 ; j < galleryRow.getChildCount() ; ++j) {

                    if (galleryRow.getChildAt(j) != cellView) {

                        View rowCell = galleryRow.getChildAt(j);

                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1);
                        alphaAnimation.setDuration(200);
                        alphaAnimation.setFillAfter(true);

                        if (rowCell != null) {
                            rowCell.startAnimation(alphaAnimation);
                        }

                    }

                }

            }

        }

    }

    public void scrollGalleryUp() {
        progressiveScrollView.smoothScrollTo(0, 0);
    }

    /**
     * Clears all rows and hides the loading area without touching pointsOfInterest or pagesLoaded.
     */
    public void emptyGallery() {
        galleryLayout.removeAllViews();
        loadingLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Fills the next 20 points unless a page is already filling. Items remain while pagesLoaded *
     * 20 is below the list size: with 45 points, pages 0, 1 and 2 add 20, 20 and 5 cells, and at
     * pagesLoaded 3 no task starts. The filler task's onPostExecute is what clears loadingPage
     * again.
     */
    public void loadPage() {

        if (loadingPage) {
            return;
        }

        loadingPage = true;

        // We will show the loading layout and the rotating compass only if there are more points of interest to
        // be added to the gallery
        if (pagesLoaded*20 < pointsOfInterest.size()) {

            // Spins the compass a full turn around its centre every 800 ms, repeating until
            // onPostExecute clears the animation.
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setRepeatMode(Animation.RESTART);
            rotateAnimation.setDuration(800);
            rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            compassImageView.startAnimation(rotateAnimation);

            new GalleryFillerTask().execute();

        }

    }

    /**
     * Decodes one image for a cell off the UI thread and hands it to onPostExecute through the
     * bitmap field. The view is held weakly, so a pending task doesn't keep a discarded cell
     * alive; if the view is gone, the bitmap is dropped.
     */
    private class BitmapDecoderTask extends AsyncTask<String, Void, Void> {

        private final WeakReference<ImageView> imageViewReference;
        private Bitmap bitmap;

        public BitmapDecoderTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Void doInBackground(String... params) {

            try {

                // Images are cached in the app's private files under their own name; a cached file
                // is decoded directly with no network access.
                File filePath = activity.getFileStreamPath(params[0]);

                if (filePath.exists()) {

                    bitmap = BitmapFactory.decodeFile(filePath.toString());

                } else {

                    String imageSize;

                    // The requested size follows screen density: below 1.5 asks for 420x234, from
                    // 1.5 up to 2 for 561x313, and 2 or more for 625x349.
                    float screenDensity = getResources().getDisplayMetrics().density;

                    if (screenDensity <  1.5f) {
                        imageSize = "420x234";
                    } else if (screenDensity >= 1.5 && screenDensity < 2) {
                        imageSize = "561x313";
                    } else {
                        imageSize = "625x349";
                    }

                    String imageUrl = URLManager.getInstance().getImage2(imageSize, params[0]);

                    try {

                        // Copies the download into the private file in 1 KB chunks, with a
                        // 12-second connect timeout, then decodes from that file so later cells
                        // reuse it.
                        URL url = new URL(imageUrl);
                        URLConnection urlConnection = url.openConnection();
                        urlConnection.setConnectTimeout(12000);
                        urlConnection.connect();

                        InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                        OutputStream outputStream = activity.openFileOutput(params[0], Context.MODE_PRIVATE);

                        byte data[] = new byte[1024];
                        int count;

                        while ((count = inputStream.read(data)) != -1) {
                            outputStream.write(data, 0, count);
                        }

                        outputStream.flush();
                        outputStream.close();
                        inputStream.close();

                        filePath = activity.getFileStreamPath(params[0]);

                        if (filePath.exists()) {
                            bitmap = BitmapFactory.decodeFile(filePath.toString());
                        }

                    } catch (Exception e) {

                        // On any failure a partly written file is removed, so it isn't later
                        // decoded as a cached image, and the image is decoded straight from a new
                        // connection without caching. If that also fails, the outer catch logs it
                        // and the placeholder stays.
                        filePath = activity.getFileStreamPath(params[0]);

                        if (filePath.exists()) {
                            filePath.delete();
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
        protected void onPostExecute(Void result) {

            // Runs on the UI thread; a null bitmap, from a failed or undecodable image, leaves the
            // placeholder.
            if (bitmap != null) {

                ImageView imageView = imageViewReference.get();

                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }

            }

        }

    }

    /**
     * Builds one page of cells, from index pagesLoaded * 20 up to the next 20 or the list end,
     * into rows of at most two cells. Cells are made in doInBackground, but any change to a row
     * already in galleryLayout, and each attach of a new row, is posted with runOnUiThread.
     * onPostExecute then finishes the page and advances pagesLoaded.
     */
    private class GalleryFillerTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            LinearLayout linearLayout;
            boolean galleryContainsRow;

            // A last row with two cells is full, so a new row starts; otherwise the last row,
            // already attached, receives this page's first cell, as happens when the previous page
            // ended with a one-cell row.
            if ( galleryLayout.getChildCount() > 0 ) {

                galleryContainsRow = true;
                linearLayout = (LinearLayout) galleryLayout.getChildAt(galleryLayout.getChildCount() - 1);

                if (linearLayout.getChildCount() == 2) {
                    galleryContainsRow = false;
                    linearLayout = new LinearLayout(activity);
                }

            } else {
                galleryContainsRow = false;
                linearLayout = new LinearLayout(activity);
            }

            int firstIndex = pagesLoaded * 20;
            int lastIndex = Math.min((pagesLoaded + 1) * 20, pointsOfInterest.size());

            for (int i = firstIndex ; i < lastIndex ; ++i ) {

                PointOfInterest pointOfInterest;
                pointOfInterest = pointsOfInterest.get(i);

                boolean isHighlighted = false;

                // Check if the point of interest is highlighted or not
                // (Only if the category is not null, the 360 gallery may have no category)
                if (category != null && category.getHighlighted().length() > 0) {

                    // The highlighted ids are split again for every cell; any point whose id is in
                    // the list gets the full-width highlighted layout.
                    ArrayList<String> highlightedIds = new ArrayList<>();
                    Collections.addAll(highlightedIds, category.getHighlighted().split(","));

                    if (highlightedIds.contains(String.valueOf(pointOfInterest.getId()))) {
                        isHighlighted = true;
                    }

                }

                final View galleryCell = createGalleryCell(pointOfInterest, linearLayout, isHighlighted);

                // Only the reused row is already on screen, so its cell is added on the UI thread;
                // a new row is still detached and is filled here directly.
                if (galleryContainsRow) {

                    final LinearLayout finalLinearLayout = linearLayout;

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            finalLinearLayout.addView(galleryCell);
                        }

                    });

                } else {
                    linearLayout.addView(galleryCell);
                }

                // A row closes after a highlighted cell, after the one cell added to the reused
                // row, or once it holds two. The reused row is checked by flag rather than by
                // child count, because its posted addView may not have run yet. A closing new row
                // is attached on the UI thread; the reused row already is.
                if (isHighlighted || galleryContainsRow || linearLayout.getChildCount() == 2) {

                    if (galleryContainsRow) {
                        galleryContainsRow = false;
                    } else {
                        final LinearLayout finalLinearLayout = linearLayout;
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                galleryLayout.addView(finalLinearLayout);
                            }

                        });
                }

                    linearLayout = new LinearLayout(activity);

                }

            }

            // A new row left with one cell at the end of the page is attached too; the next page
            // then fills it through the reuse branch.
            if (linearLayout.getChildCount() > 0) {

                final LinearLayout finalLinearLayout1 = linearLayout;

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        galleryLayout.addView(finalLinearLayout1);
                    }

                });

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The scroll view's first child is measured with unspecified size to get the full
            // content height, which sets the loading area's height: 120 dp normally, or, when the
            // content is shorter than the scroll view, the gap to the viewport plus 120 dp. With a
            // 1600 px viewport, 1000 px of content and density 3, that is 1600 + 360 - 1000 = 960
            // px.
            LinearLayout contentLayout = (LinearLayout) progressiveScrollView.getChildAt(0);

            int widthSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);

            if (contentLayout != null) {

                contentLayout.measure(widthSpec, heightSpec);
                int totalContentHeight = contentLayout.getMeasuredHeight();

                ViewGroup.LayoutParams viewLayoutParams = loadingLayout.getLayoutParams();

                if (viewLayoutParams != null) {

                    int viewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());

                    if (totalContentHeight < progressiveScrollView.getMeasuredHeight()) {
                        viewLayoutParams.height = progressiveScrollView.getMeasuredHeight() + viewHeight - totalContentHeight;
                    } else {
                        viewLayoutParams.height = viewHeight;
                    }

                }

            }

            // Closes the spinner opened by fillGallery and fades the grid back in before the page
            // counter advances and loadingPage is cleared.
            progressDialog.dismiss();

            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(250);
            alphaAnimation.setFillAfter(true);

            progressiveScrollView.startAnimation(alphaAnimation);

            pagesLoaded++;

            compassImageView.clearAnimation();

            loadingPage = false;

            // We will request the gallery to load more pages only if the gallery belongs to a category (Points of interests)
            // and not in the case when the gallery is the 360 gallery (Videos)
            if (!is360Gallery) {

                // Keep loading pages until the gallery has as many pages as the category fragment
                if ( categoryFragment.getPagesLoaded() > pagesLoaded ) {
                    // For a non-360 gallery, each finished page starts the next until pagesLoaded
                    // reaches the category fragment's count: with 3 there, pages chain 1, 2, 3 and
                    // stop. loadPage starts no task once the list is exhausted.
                    loadPage();
                }

            }

        }

    }

}
