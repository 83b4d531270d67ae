/*
 * Lists the user's favourite points of interest as rows in a scroll view, read from
 * CityContentManager in onCreate and ordered by distance. Rows are built by
 * PointOfInterestAdderTask instances, one for the first screenful and one for each remaining
 * point, and each inserts at its list index so the layout order follows pointsOfInterest. The list
 * and the children of pointsOfInterestLayout are kept index for index, and both toggleFavorite and
 * a row's favourite button take the entry out of the list and drop its row. A background logo
 * below the rows is stretched so that rows plus logo fill the scroll view, and it is resized again
 * when the row count changes.
 */
package com.quadedor.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quadedor.R;
import com.quadedor.data.Category;
import com.quadedor.data.PointOfInterest;
import com.quadedor.database.CityContentManager;
import com.quadedor.manager.StyleManager;
import com.quadedor.manager.QuadedorLocationManager;
import com.quadedor.util.ResizeAnimation;
import com.quadedor.util.listeners.SubCategoryRowOnTouchListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FavoritesFragment extends QuadedorFragment implements ScrollableFragment, FavoritableFragment {
    protected final static String TAG = "FavoritesFragment";
    /**
     * Holds one row per entry of pointsOfInterest, in the same order. A row click passes its index
     * here as the point's position.
     */
    private LinearLayout pointsOfInterestLayout;
    private ScrollView scrollView;
    /**
     * Image under the rows whose height is adjusted so that a short list still fills the screen.
     */
    private ImageView backgroundLogo;
    /**
     * Favourites ordered by distance in onCreate. toggleFavorite and the favourite button edit
     * this list, and the row positions in pointsOfInterestLayout follow it.
     */
    private ArrayList<PointOfInterest> pointsOfInterest;
    /**
     * A single listener instance shared by every row, built in onCreateView from the slide
     * background bitmap's width.
     */
    private SubCategoryRowOnTouchListener subCategoryRowOnTouchListener;

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    protected void requestToolbarTitle() {
        setToolbarTitle(getResources().getString(R.string.favorites), QuadedorNavigationToolbar.ANIMATION.NONE);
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

    @Override
    protected void requestRequestedOrientation() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ids come back as strings, and each is resolved to its PointOfInterest one at a time
        // before sorting. With no favourites the list stays empty, and onCreateView then shows the
        // no-favourites message.
        ArrayList<String> pointsOfInterestIds = CityContentManager.getFavoritesPointsOfInterestIds(activity);
        pointsOfInterest = new ArrayList<>();

        // Get the points of interest
        for (String pointOfInterestId : pointsOfInterestIds) {
            pointsOfInterest.add(CityContentManager.getPointOfInterestById(pointOfInterestId, activity));
        }

        // Order the points of interest by distance
        pointsOfInterest = PointOfInterest.orderPointsOfInterestByDistance(pointsOfInterest);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int rowHeight;
        RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_favorites, container, false);
        if (null != mainLayout) {
            scrollView = (ScrollView) mainLayout.findViewById(R.id.scrollView);
            pointsOfInterestLayout = (LinearLayout) scrollView.findViewById(R.id.linearLayoutPointsOfInterest);
            backgroundLogo = (ImageView) scrollView.findViewById(R.id.imageViewBackgroundLogo);


            // Define on touch listener slide width
            BitmapDrawable backgroundDrawable = ((BitmapDrawable) getResources().getDrawable(R.drawable.slide_background));
            assert backgroundDrawable != null;
            // The bitmap's width in pixels becomes the slide width given to the shared row
            // listener.
            int slideWidth = backgroundDrawable.getBitmap().getWidth();
            subCategoryRowOnTouchListener = new SubCategoryRowOnTouchListener(slideWidth);

            // Resize the background depending of the points of interest
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, metrics);
                    int backgroundLogoMinHeight = (int) getResources().getDimension(R.dimen.logo_height);
                    ViewGroup.LayoutParams backgroundLogoLayoutParams = backgroundLogo.getLayoutParams();

                    if (backgroundLogoLayoutParams != null) {
                        // Subtract the top bar height
                        int maxBackgroundHeight = scrollView.getHeight() - (int) getResources().getDimension(R.dimen.top_bar_height);
                        // Example: a 1000 px scroll view, a 100 px top bar, 136 px rows (68 dp at
                        // density 2) and a 200 px logo give a maximum of 900. With 3 rows,
                        // 3*136+200=608 is below 900, so the logo gets 900-408=492 px. When the
                        // rows alone reach the maximum, the logo height is left as it is.
                        int backgroundHeight = (rowHeight * pointsOfInterest.size()) + backgroundLogoMinHeight;

                        if (backgroundHeight < maxBackgroundHeight) {
                            backgroundLogoLayoutParams.height = maxBackgroundHeight - (pointsOfInterest.size() * rowHeight);
                        }
                    }
                }
            });

            // Add the point of interests in column mode, lazy loading
            rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, getResources().getDisplayMetrics());
            // Rows needed to fill the container once, rounded up. For example, a 1000 px container
            // with 136 px rows gives ceil(7.35)=8 rows in the first page.
            int numberOfRows = (int) Math.ceil((float) container.getMeasuredHeight() / (float) rowHeight);

            // Load a page for the favorites
            ArrayList<PointOfInterest> firstPage = new ArrayList<>(numberOfRows);

            // Copies at most numberOfRows points, so fewer favourites give a shorter first page.
            for (PointOfInterest pointOfInterest : pointsOfInterest) {
                firstPage.add(pointOfInterest);
                if (firstPage.size() == numberOfRows) {
                    break;
                }
            }

            // Index 0 makes this task clear the layout before adding its rows. The later tasks
            // start at firstPage.size() and insert after them.
            new PointOfInterestAdderTask(pointsOfInterestLayout, 0, firstPage).execute();

            // Load the remaining points of interest
            for (int i = firstPage.size(); i < pointsOfInterest.size(); ++i) {
                ArrayList<PointOfInterest> pointsOfInterestList = new ArrayList<>();
                pointsOfInterestList.add(pointsOfInterest.get(i));
                new PointOfInterestAdderTask(pointsOfInterestLayout, i, pointsOfInterestList).execute();
            }

            // The empty message depends only on the favourites found at creation; toggleFavorite
            // does not show or hide it.
            if (pointsOfInterest.size() == 0) {
                TextView noFavoritesTextView = (TextView) mainLayout.findViewById(R.id.textViewNoFavorites);
                StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, noFavoritesTextView);
                mainLayout.findViewById(R.id.relativeLayoutNoFavorites).setVisibility(View.VISIBLE);
            }
        }
        return mainLayout;
    }

    @Override
    public void scrollListUp() {
        scrollView.smoothScrollTo(0, 0);
    }

    @Override
    public void toggleFavorite(int pointOfInterestId) {
        // The list follows the database: a point no longer favourite is only removed.
        boolean addNew = CityContentManager.getFavoritesPointsOfInterestIds(activity).contains("" + pointOfInterestId);

        // addNew starts true only when the database now holds the id, and finding the id in the
        // list cancels the add. An id just unfavourited is therefore found and removed, while an
        // id just favourited and not yet listed is added.
        for (int i = 0; i < pointsOfInterest.size(); ++i) {
            if (pointsOfInterest.get(i).getId() == pointOfInterestId) {
                pointsOfInterest.remove(i);
                // The row index matches the list index, so the same i drops the matching row.
                pointsOfInterestLayout.removeViewAt(i);
                addNew = false;
                break;
            }
        }

        // A favourite that is not already listed is added at the top, both in the list and as row 0
        // of the layout.
        if (addNew) {
            PointOfInterest pointOfInterest = CityContentManager.getPointOfInterestById("" + pointOfInterestId, activity);
            pointsOfInterest.add(0, pointOfInterest);
            View row = createPointsOfInterestListRow(pointOfInterest);
            pointsOfInterestLayout.addView(row, 0);
        }

        // Resize the background depending of the points of interest
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, metrics);
        int backgroundLogoMinHeight = (int) getResources().getDimension(R.dimen.logo_height);
        ViewGroup.LayoutParams backgroundLogoLayoutParams = backgroundLogo.getLayoutParams();

        if (backgroundLogoLayoutParams != null) {
            // Subtract the top bar height
            int maxBackgroundHeight = scrollView.getHeight() - (int) getResources().getDimension(R.dimen.top_bar_height);
            int backgroundHeight = (rowHeight * pointsOfInterest.size()) + backgroundLogoMinHeight;

            // Unlike the posted resize in onCreateView, this resets the logo to its minimum once
            // the rows fill the space. With a 900 px maximum, 136 px rows and a 200 px logo, 6
            // rows give 1016, which is not below 900, so the logo becomes 200 px.
            if (backgroundHeight < maxBackgroundHeight) {
                backgroundLogoLayoutParams.height = maxBackgroundHeight - (pointsOfInterest.size() * rowHeight);
            } else {
                backgroundLogoLayoutParams.height = backgroundLogoMinHeight;
            }
        }

    }

    /**
     * Shrinks a row over 500 ms and removes it from the layout only when the animation ends,
     * animating the logo to its new height at the same time. The favourite button calls this
     * before the point leaves pointsOfInterest, so size() - 1 is the row count after removal.
     */
    private void animateRowDeletion(final int rowIndex) {
        final View row = pointsOfInterestLayout.getChildAt(rowIndex);

        if (row != null) {
            LinearLayout.LayoutParams rowLayoutParams = ((LinearLayout.LayoutParams) row.getLayoutParams());
            if (rowLayoutParams != null) {
                // Centre gravity keeps the shrinking row centred in the layout.
                rowLayoutParams.gravity = Gravity.CENTER;
            }

            // Scales from 1 to 0 on both axes about the row's own centre.
            ScaleAnimation shrink = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ResizeAnimation animation = new ResizeAnimation(row, row.getWidth(), row.getHeight(), row.getWidth() / 2, 0);

            // The true argument makes both animations share the set's interpolator, and
            // setDuration on the set applies 500 ms to both.
            final AnimationSet as = new AnimationSet(true);
            as.addAnimation(shrink);
            as.addAnimation(animation);
            as.setDuration(500);
            as.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The removal is posted so it runs after the animation callback has returned.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            pointsOfInterestLayout.removeView(row);
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            row.startAnimation(as);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, metrics);
            int backgroundLogoMinHeight = (int) getResources().getDimension(R.dimen.logo_height);
            // Example: a 1000 px scroll view, a 200 px logo and 136 px rows. Deleting one of 4
            // rows gives 3*136+200=608, which is below 800, so the logo animates to 800-408=392
            // px; otherwise it is not animated.
            int maxBackgroundHeight = scrollView.getHeight() - backgroundLogoMinHeight;
            int backgroundHeight = (rowHeight * (pointsOfInterest.size() - 1)) + backgroundLogoMinHeight;

            if (backgroundHeight < maxBackgroundHeight) {
                ResizeAnimation backgroundResizeAnimation = new ResizeAnimation(backgroundLogo, backgroundLogo.getWidth(),
                        backgroundLogo.getHeight(), backgroundLogo.getWidth(), maxBackgroundHeight - (rowHeight * (pointsOfInterest.size() - 1)));
                backgroundResizeAnimation.setDuration(500);
                backgroundLogo.startAnimation(backgroundResizeAnimation);
            }
        }
    }

    /**
     * Builds row views for a run of points in doInBackground and inserts them in onPostExecute at
     * index, index+1 and so on. The layout is held weakly, so a task that finishes after the
     * layout is gone adds nothing.
     */
    private class PointOfInterestAdderTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<LinearLayout> linearLayoutReference;
        private ArrayList<PointOfInterest> pointsOfInterest;
        private ArrayList<View> views;
        /**
         * Position in pointsOfInterestLayout for the first row of this run; 0 also means the
         * layout is cleared first.
         */
        private int index;

        public PointOfInterestAdderTask(LinearLayout linearLayout, int index, ArrayList<PointOfInterest> pointsOfInterest) {
            this.linearLayoutReference = new WeakReference<>(linearLayout);
            this.index = index;
            this.pointsOfInterest = pointsOfInterest;
            this.views = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (PointOfInterest pointOfInterest : pointsOfInterest) {
                views.add(createPointsOfInterestListRow(pointOfInterest));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            LinearLayout linearLayout = linearLayoutReference.get();
            if (null == linearLayout) {
                return;
            }

            // Only the first page clears the layout, the following rows are added after it
            if (index == 0) {
                linearLayout.removeAllViews();
            }
            for (int i = 0; i < views.size(); i++) {
                // Appends when there are fewer children than the target position. For example, a
                // task for index 5 that runs while only 3 rows exist appends at position 3 instead
                // of inserting past the end; with exactly 5 children it inserts at 5.
                if (linearLayout.getChildCount() < index + i) {
                    linearLayout.addView(views.get(i));
                } else {
                    linearLayout.addView(views.get(i), index + i);
                }
            }
        }
    }

    /**
     * Inflates one row without attaching it and wires its content click, map, favourite and route
     * buttons. Callers add the returned view to pointsOfInterestLayout themselves.
     */
    private View createPointsOfInterestListRow(PointOfInterest pointOfInterest) {
        final ImageButton locationButton, favoriteButton, routeButton;
        final TextView nameTextView, categoryTextView, distanceTextView;

        View view = activity.getLayoutInflater().inflate(R.layout.row_list_category, pointsOfInterestLayout, false);

        assert view != null;
        final RelativeLayout rowLayout = (RelativeLayout) view.findViewById(R.id.relativeLayoutContentRow);
        rowLayout.setOnTouchListener(subCategoryRowOnTouchListener);
        rowLayout.setTag(String.valueOf(pointOfInterest.getId()));
        rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Category is built from fixed values only; the row position passed below is
                // what differs from row to row.
                Category category = new Category(0, "", -1, "", 0, 0, "", "", "", false, false, false);

                // Get the index of the row in the points of interest layout
                int index = pointsOfInterestLayout.indexOfChild((View) v.getParent());

                // v is the content layout inside the row, so its parent is the child that
                // pointsOfInterestLayout holds. The index found is the row's current position,
                // which matches the point's index in pointsOfInterest.
                activity.navigationFragment.showResourcesDetailed(category, index, -1);
            }
        });

        // Get the views
        locationButton = (ImageButton) view.findViewById(R.id.imageButtonLocation);
        favoriteButton = (ImageButton) view.findViewById(R.id.imageButtonFavorite);
        routeButton = (ImageButton) view.findViewById(R.id.imageButtonRoute);
        nameTextView = (TextView) view.findViewById(R.id.textViewNameRow);
        categoryTextView = (TextView) view.findViewById(R.id.textViewCategoryRow);
        distanceTextView = (TextView) view.findViewById(R.id.textViewDistanceRow);

        // Set the button that must show the point of interest in the map
        if (pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
            locationButton.setTag("" + pointOfInterest.getId());
            locationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navigationFragment.showMap((String) v.getTag());
                }
            });
        }

        // Set if it is selected
        ArrayList<String> favoritesIds = CityContentManager.getFavoritesPointsOfInterestIds(activity);
        // Reads the favourites from the database again for every row built; a listed favourite
        // starts with its button selected.
        if (favoritesIds.contains("" + pointOfInterest.getId())) {
            favoriteButton.setSelected(true);
        }

        // Set the click listener of the button
        favoriteButton.setTag("" + pointOfInterest.getId());
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selected button means the point is a favourite. Clicking it deletes the
                // favourite and its row; clicking an unselected button stores the favourite and
                // the row stays.
                if (v.isSelected()) {
                    v.setSelected(false);
                    CityContentManager.deleteFavorite((String) v.getTag(), activity);

                    // The button sits in a slide layout whose parent is the row, so two getParent
                    // steps reach the view that pointsOfInterestLayout holds.
                    LinearLayout slideLayout = (LinearLayout) v.getParent();
                    if (slideLayout != null) {
                        View row = (View) slideLayout.getParent();

                        // Apply animation over the row layout and launch listener to delete from linear layout
                        final int rowIndex = pointsOfInterestLayout.indexOfChild(row);
                        // The animation starts before the list entry is removed, which
                        // animateRowDeletion relies on when it uses size() - 1 as the remaining
                        // count.
                        animateRowDeletion(rowIndex);

                        // Refresh list
                        PointOfInterest pointOfInterest = null;
                        // Matches by comparing the id as a string against the button tag.
                        for (int i = 0; i < pointsOfInterest.size(); ++i) {
                            if (String.valueOf(pointsOfInterest.get(i).getId()).equals(v.getTag())) {
                                pointOfInterest = pointsOfInterest.remove(i);
                                break;
                            }
                        }
                        subCategoryRowOnTouchListener.setExpanded(false);

                        // Refresh favorites in the navigation fragment
                        activity.navigationFragment.refreshFavorites(pointOfInterest.getId(), false);
                    }
                } else {
                    v.setSelected(true);
                    CityContentManager.insertFavorite((String) v.getTag(), activity);
                }
            }
        });

        // Set the map route button
        if (pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
            // The tag holds the destination as "latitude,longitude" text, so the click handler
            // needs no lookup.
            routeButton.setTag(pointOfInterest.getLatitude() + "," + pointOfInterest.getLongitude());
            routeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Location currentLocation = QuadedorLocationManager.getInstance().getCurrentLocation();
                    // With no current location fix, the user is asked to enable location instead
                    // of being shown directions.
                    if (currentLocation == null) {
                        activity.showRequestLocationDialog();
                    } else {
                        String saddr = currentLocation.getLatitude() + "," + currentLocation.getLongitude();
                        String daddr = (String) v.getTag();

                        // Opens a maps URL with the current position as the start and this point
                        // as the destination. ACTION_VIEW lets any app that handles such a URL
                        // show the route.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?saddr=" + saddr + "&daddr=" + daddr));
                        startActivity(intent);
                    }
                }
            });
        }

        // Set point of interest's name
        StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, nameTextView);
        nameTextView.setText(pointOfInterest.getName().toUpperCase());

        // Set category's name
        StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, categoryTextView);
        categoryTextView.setText(CityContentManager.getCategoryNameById("" + pointOfInterest.getCategoryId(), activity));

        // Set the distance from the current location
        double oDistance = QuadedorLocationManager.getInstance().calculateDistanceToCurrentLocation(
                pointOfInterest.getLatitude(), pointOfInterest.getLongitude());
        String stringUnit;
        String PREFS_NAME = getResources().getString(R.string.app_preferences);
        SharedPreferences sharedPreferences = activity.getSharedPreferences(PREFS_NAME, 0);
        // The unit defaults to km, and only the exact value "miles" switches the display to miles.
        String distanceUnit = sharedPreferences.getString("distanceUnit", "km");
        if (distanceUnit.equals("miles")) {
            stringUnit = getResources().getString(R.string.miles);
            // Divides by 1.609 km per mile, so 16.09 km is shown as 10.00 miles.
            oDistance /= 1.609; // convert to miles
        } else {
            stringUnit = getResources().getString(R.string.kilometers);
        }

        String stringDistance;
        // Distances of 1000 or more show an empty label; 100 up to 1000 show whole units, so 250.7
        // shows as 250; below 100 show two decimals, so 3.456 shows as 3.46 with the default
        // locale's decimal separator.
        if (oDistance >= 1000) {
            stringDistance = "";
        } else if (oDistance >= 100) {
            stringDistance = "" + (int) oDistance + " " + stringUnit;
        } else {
            stringDistance = String.format("%.2f", oDistance) + " " + stringUnit;
        }
        StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, distanceTextView);
        distanceTextView.setText(stringDistance);
        return view;
    }
}
