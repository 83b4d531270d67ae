/*
 * Shows the points of interest that have 360-degree photos, grouped under the top-level categories
 * that contain them, either as a gallery or as a list laid over a map. onCreate filters the
 * categories. onCreateView builds a horizontal selector of spacers and labels, adds the map child
 * fragment, and posts a runnable that adds the gallery after layout and selects child 1. Every
 * selection goes through selectSubcategory, which fills the gallery or rebuilds pointsOfInterest,
 * the map markers and the list rows. Rows are built by AsyncTasks and inserted in list order; when
 * the last row arrives, the list slides into place or a requested map contraction runs.
 */
package com.quadedor.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.quadedor.GoogleMapFragment;
import com.quadedor.R;
import com.quadedor.data.Category;
import com.quadedor.data.PointOfInterest;
import com.quadedor.database.CityContentManager;
import com.quadedor.manager.StyleManager;
import com.quadedor.manager.QuadedorLocationManager;
import com.quadedor.util.listeners.GoogleMapMarkerSelectorClickListener;
import com.quadedor.util.listeners.SubCategoryRowOnTouchListener;
import com.quadedor.util.views.CategoryScrollView;
import com.quadedor.util.views.SelectorHorizontalScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements scrollListUp for ScrollableFragment and toggleFavorite for FavoritableFragment. Most
 * state below is shared between the touch handlers, the animations and the row tasks, so these
 * must run on the UI thread.
 */
public class Photos360Fragment extends QuadedorFragment implements ScrollableFragment, FavoritableFragment {

    protected static final String TAG = "Photos360Fragment";

    private SelectorHorizontalScrollView selectorScrollView;
    private CategoryScrollView categoryScrollView;
    private FrameLayout mapFragmentLayout;
    private Button mapExpanderButton;
    private LinearLayout pointsOfInterestLayout;
    private FrameLayout galleryFragmentLayout;
    private ImageButton closeMapButton;
    private GoogleMapFragment googleMapFragment;
    private CategoryGalleryFragment categoryGalleryFragment;
    private RelativeLayout mainLayout;
    private ArrayList<PointOfInterest> pointsOfInterest;
    private ArrayList<Category> subcategories;
    /**
     * Child index in the selector row, not an index into subcategories. It is -1 until the first
     * selection. It is set to 0, which is always a spacer, when a caller wants selectSubcategory
     * to reload the same choice.
     */
    private int selectedSubcategoryIndex;
    private boolean isMapExpanded;
    /**
     * Set by the first contractMap call. The row task that adds the last row sees it and calls
     * contractMap again, which performs the real contraction and clears it.
     */
    private boolean mapContractionProgrammed;
    private boolean isGalleryShown;
    /**
     * True while animateList(false) has slid the list up over the map. animateList only animates
     * when asked to move to the other position.
     */
    private boolean isListUp;
    /**
     * Height of the map expander button, read once after the first layout pass. It is the list's
     * resting offset and feeds the camera margin ratios, so it stays 0 until the posted selectAll
     * runnable has run.
     */
    private int listTopMargin;
    /**
     * Set before a new batch of row tasks starts. Whichever task posts first removes the old rows
     * and resets it, so later tasks only insert.
     */
    private boolean clearList;
    private SubCategoryRowOnTouchListener subCategoryRowOnTouchListener;
    /**
     * Tasks started by the latest fillPointsOfInterestList call, kept so the next refill can
     * cancel those still pending.
     */
    private ArrayList<PointOfInterestAdderTask> adderTasks = new ArrayList<>();

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Acts only while the map is expanded. Showing the fragment repeats the
        // animateTopBar(false) call that expandMap makes, and hiding it repeats the
        // animateTopBar(true) call that contractMap makes.
        if (!hidden && isMapExpanded) {
            activity.navigationFragment.animateTopBar(false);
        } else if (hidden && isMapExpanded) {
            activity.navigationFragment.animateTopBar(true);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Consumes the back press while the map is expanded. contractMap only schedules the
        // contraction here; it runs after the list rows are rebuilt.
        if (isMapExpanded) {
            contractMap();
            return true;
        }
        return false;
    }

    @Override
    protected void requestToolbarTitle() {
        setToolbarTitle(getResources().getString(R.string.photos_360), QuadedorNavigationToolbar.ANIMATION.NONE);
    }

    @Override
    protected void requestToolbarRightIcon() {
        // The right button offers the view that is not showing: the list icon while the gallery is
        // visible, the gallery icon otherwise.
        if (isGalleryShown()) {
            setToolbarRightButton(R.drawable.button_list, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideGallery();
                }
            });
        } else {
            setToolbarRightButton(R.drawable.button_gallery, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGallery();
                }
            });
        }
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

    public static Photos360Fragment newInstance() {
        return new Photos360Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 matches no child, so the first selectSubcategory call always passes its change check.
        selectedSubcategoryIndex = -1;
        isMapExpanded = false;
        isGalleryShown = false;
        // The subcategories must exist before onCreateView, because fillSubcategoriesList builds
        // the selector labels from them.
        getCategories();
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
        if (mainLayout != null) {
            selectorScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewSubcategoriesCategory);
            categoryScrollView = (CategoryScrollView) mainLayout.findViewById(R.id.customScrollView);
            mapFragmentLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayoutMapCategory);
            mapExpanderButton = (Button) mainLayout.findViewById(R.id.buttonMapExpander);
            pointsOfInterestLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutListPoi);
            galleryFragmentLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayoutGallery);
            closeMapButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonCloseMap);
        }

        closeMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contractMap();
            }
        });
        categoryScrollView.setFollowingView(mapFragmentLayout);

        // The child positions created here, spacers included, are the indices that
        // selectSubcategory and its callers use.
        fillSubcategoriesList();

        googleMapFragment = GoogleMapFragment.newInstance(true);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(mapFragmentLayout.getId(), googleMapFragment);
        fragmentTransaction.commit();

        // Horizontal drags on the expander button step the selection one label per 60 dp of
        // travel. A release with no step counts as a tap and expands the map. Returning false
        // leaves the event to the button's own handling.
        mapExpanderButton.setOnTouchListener(new View.OnTouchListener() {
            private float startX;
            private boolean swipedLeft = false;
            private boolean swipedRight = false;
            // Swipe threshold of 60 dp converted to pixels for this display.
            private float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only a touch that made no step counts as a tap. Both flags are cleared
                        // for the next gesture either way.
                        if (!swipedLeft && !swipedRight) {
                            expandMap();
                        }
                        swipedLeft = false;
                        swipedRight = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moving right past the threshold selects the previous child, down to 1;
                        // moving left selects the next, up to the last label. With three
                        // subcategories, labels are children 2 to 4, so the bound is index < 4.
                        // With one subcategory neither bound lets a step through. startX resets
                        // after each step, so each step needs another full offset, and the flags
                        // allow at most one step per direction until the drag reverses or ends.
                        if (event.getX() > startX + offset && !swipedLeft && selectedSubcategoryIndex > 1) {
                            swipedLeft = true;
                            swipedRight = false;
                            startX = event.getX();
                            selectSubcategory(selectedSubcategoryIndex - 1);
                        } else if (event.getX() < startX - offset && !swipedRight && selectedSubcategoryIndex < subcategories.size() + (subcategories.size() > 1 ? 1 : 0)) {
                            swipedRight = true;
                            swipedLeft = false;
                            startX = event.getX();
                            selectSubcategory(selectedSubcategoryIndex + 1);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        swipedLeft = false;
                        swipedRight = false;
                        break;
                }
                return false;
            }
        });
        mapExpanderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Width in pixels of the slide background bitmap, handed to the row touch listener. It
        // stays 0 if the resource yields no drawable.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.slide_background);
        int slideWidth = 0;
        if (bitmapDrawable != null) {
            slideWidth = bitmapDrawable.getBitmap().getWidth();
        }
        // One listener instance is shared by every list row built later.
        subCategoryRowOnTouchListener = new SubCategoryRowOnTouchListener(slideWidth);

        final Runnable selectAll = new Runnable() {
            @Override
            public void run() {
                // Read here rather than in onCreateView because the button has no height until
                // layout has run.
                listTopMargin = mapExpanderButton.getHeight();
                googleMapFragment.setOnMarkerClickListener(new GoogleMapMarkerSelectorClickListener(activity, googleMapFragment));
                googleMapFragment.setInfoWindowAdapter(getLayoutInflater(null));

                // The screen opens in gallery mode. The flag is set before the gallery is added so
                // the selection below is routed to fillGallery.
                isGalleryShown = true;
                requestToolbarRightIcon();

                categoryGalleryFragment = CategoryGalleryFragment.newInstance(true);
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.add(galleryFragmentLayout.getId(), categoryGalleryFragment);
                fragmentTransaction.commit();
                // Runs the add at once so categoryGalleryFragment is attached before the click
                // below calls fillGallery on it.
                getChildFragmentManager().executePendingTransactions();

                LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategoriesCategory);
                // Child 1 is All when there are several subcategories, and the only label when
                // there is one. The click goes through that label's listener into
                // selectSubcategory. Sound is muted only for this synthetic click. If child 1 is
                // absent, nothing is selected.
                View childView = subcategoriesLayout.getChildAt(1);
                if (childView != null) {
                    childView.setSoundEffectsEnabled(false);
                    childView.performClick();
                    childView.setSoundEffectsEnabled(true);
                }
            }
        };
        // Posting to the map container defers the work until after the first layout pass, so view
        // heights are known.
        mapFragmentLayout.post(selectAll);

        return mainLayout;
    }

    /**
     * Keeps only the top-level categories that own at least one 360-photo point, either directly
     * or through a direct child category.
     */
    private void getCategories() {
        subcategories = CityContentManager.getCategoriesByParentId("0", activity);
        ArrayList<Integer> categoriesIdsForAdding = new ArrayList<Integer>();
        ArrayList<PointOfInterest> pointsOfInterest = CityContentManager.getPointsOfInterestWith360Photos(activity);

        for (PointOfInterest pointOfInterest : pointsOfInterest) {
            Category category = CityContentManager.getCategoryById("" + pointOfInterest.getCategoryId(), activity);
            // Lifts a category to its parent one level only. A point in category 12 whose parent
            // is 3 marks 3, and a point directly in top-level 3 also marks 3; the id list holds 3
            // once. A point two levels down marks a non-top-level id, which keeps nothing.
            if (category.getParentId() != 0) {
                category = CityContentManager.getCategoryById("" + category.getParentId(), activity);
            }
            if (!categoriesIdsForAdding.contains(category.getId())) {
                categoriesIdsForAdding.add(category.getId());
            }
        }

        // Walks backwards so that removing entry i does not shift entries still to be checked.
        for (int i=subcategories.size()-1; i>=0; i--) {
            if (!categoriesIdsForAdding.contains(subcategories.get(i).getId())) {
                subcategories.remove(i);
            }
        }
    }

    /**
     * Fades the close button over 350 ms. An AlphaAnimation does not change visibility on its own.
     * So a fade-in makes the button visible at its start, and a fade-out hides it at its end, so
     * it does not pop back to full opacity.
     */
    public void animateCloseMapButton(final boolean fadeOut) {
        AlphaAnimation closeMapButtonAnimation;
        if (fadeOut) {
            closeMapButtonAnimation = new AlphaAnimation(1.0f, 0.0f);
        } else {
            closeMapButtonAnimation = new AlphaAnimation(0.0f, 1.0f);
        }
        closeMapButtonAnimation.setDuration(350);
        closeMapButtonAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (!fadeOut) {
                    closeMapButton.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if (fadeOut) {
                    closeMapButton.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        closeMapButton.startAnimation(closeMapButtonAnimation);
    }

    /**
     * Builds the selector row in this order: leading spacer, optional All, one label per
     * subcategory, trailing spacer. The spacers let the first and last labels scroll to the centre
     * of the screen.
     */
    private void fillSubcategoriesList() {
        LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategoriesCategory);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);

        // All exists only with more than one subcategory. It pushes each category label to child
        // position list index + 2 instead of + 1.
        if (subcategories.size() > 1) {
            TextView allTextView = new TextView(activity);
            allTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            allTextView.setGravity(Gravity.CENTER_VERTICAL);
            allTextView.setPadding(padding, 0, padding, 0);
            StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, allTextView);
            allTextView.setText(getResources().getString(R.string.all));
            allTextView.setTextColor(Color.WHITE);
            allTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            allTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSubcategory(1);
                }
            });
            allTextView.measure(widthMeasureSpec, heightMeasureSpec);
            // Example: on a 1080 px wide screen with a 200 px wide label, the spacer is 540 - 100
            // = 440 px. That label's centre then sits at the screen centre when the row is
            // scrolled fully left.
            int spaceWidth = displayMetrics.widthPixels / 2 - allTextView.getMeasuredWidth() / 2;
            ImageView space = new ImageView(activity);
            space.setLayoutParams(new ViewGroup.LayoutParams(spaceWidth, 1));
            subcategoriesLayout.addView(space);
            subcategoriesLayout.addView(allTextView);
        }

        for (Category subcategory : subcategories) {
            TextView subcategoryTextView = new TextView(activity);
            subcategoryTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            subcategoryTextView.setGravity(Gravity.CENTER_VERTICAL);
            subcategoryTextView.setPadding(padding, 0, padding, 0);
            StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, subcategoryTextView);
            subcategoryTextView.setText(subcategory.getName());
            subcategoryTextView.setTextColor(Color.DKGRAY);
            subcategoryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            subcategoryTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index comes from the label's position in the row at click time, so it
                    // counts the spacer and All, matching the child index that selectSubcategory
                    // expects.
                    LinearLayout parentLayout = (LinearLayout) v.getParent();
                    assert parentLayout != null;
                    int viewIndex = parentLayout.indexOfChild(v);
                    selectSubcategory(viewIndex);
                }
            });
            subcategoriesLayout.addView(subcategoryTextView);
        }

        TextView firstTextView;
        TextView lastTextView;
        // With a single subcategory there is no All, so the leading spacer is inserted at 0
        // afterwards, sized from that one label.
        if (subcategories.size() == 1) {
            firstTextView = (TextView) subcategoriesLayout.getChildAt(0);
            if (firstTextView != null) {
                firstTextView.measure(widthMeasureSpec, heightMeasureSpec);
                int spaceWidth = displayMetrics.widthPixels / 2 - firstTextView.getMeasuredWidth() / 2;
                ImageView space = new ImageView(activity);
                space.setLayoutParams(new ViewGroup.LayoutParams(spaceWidth, 1));
                subcategoriesLayout.addView(space, 0);
            }
        }

        // The trailing spacer is not added yet, so the last child here is the last label added. It
        // is sized so that label can be centred at the right end.
        lastTextView = (TextView) subcategoriesLayout.getChildAt(subcategoriesLayout.getChildCount() - 1);
        if (lastTextView != null) {
            lastTextView.measure(widthMeasureSpec, heightMeasureSpec);
            int spaceWidth = displayMetrics.widthPixels / 2 - lastTextView.getMeasuredWidth() / 2;
            ImageView space = new ImageView(activity);
            space.setLayoutParams(new ViewGroup.LayoutParams(spaceWidth, 1));
            subcategoriesLayout.addView(space);
        }
    }

    // Child 0 of the selector is a spacer; with several subcategories child 1 is "All"
    private void selectSubcategory(int subcategoryIndex) {
        // Reselecting the current index does nothing. showGallery and hideGallery set the index to
        // 0 first to force a reload.
        if (selectedSubcategoryIndex != subcategoryIndex) {
            scrollListUp();
            selectedSubcategoryIndex = subcategoryIndex;
            selectorScrollView.centerChild(subcategoryIndex);
            highlightTextAtPosition(subcategoryIndex);
            // Resets the shared row touch listener's expanded state before the rows change.
            subCategoryRowOnTouchListener.setExpanded(false);

            // The gallery branch needs both an attached gallery and gallery mode; otherwise the
            // list and map are rebuilt.
            if (categoryGalleryFragment != null && isGalleryShown) {
                Category category;
                // Index mapping: with several subcategories, child 1 is All and child k is
                // subcategories[k - 2]; with one, child 1 is subcategories[0]. For All, the
                // gallery gets the category whose id is the parent id of the first subcategory.
                if (subcategories.size() > 1 && selectedSubcategoryIndex == 1) {
                    String parentId = "" + subcategories.get(subcategoryIndex - 1).getParentId();
                    category = CityContentManager.getCategoryById(parentId, activity);
                } else if (subcategories.size() > 1) {
                    category = subcategories.get(subcategoryIndex - 2);
                } else {
                    category = subcategories.get(subcategoryIndex - 1);
                }
                categoryGalleryFragment.fillGallery(category);
            } else {
                filterPointsOfInterest(subcategoryIndex);
            }
        }
    }

    private void highlightTextAtPosition(int textViewIndex) {
        LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategoriesCategory);
        // Spacers are ImageViews and are skipped. Only the label at textViewIndex turns white;
        // every other label turns grey.
        for (int i=0; i<subcategoriesLayout.getChildCount(); i++) {
            if (subcategoriesLayout.getChildAt(i) instanceof TextView) {
                int color = Color.GRAY;
                if (i == textViewIndex) {
                    color = Color.WHITE;
                }
                TextView textView = (TextView) subcategoriesLayout.getChildAt(i);
                if (textView != null) {
                    textView.setTextColor(color);
                }
            }
        }
    }

    private void filterPointsOfInterest(int childIndex) {
        // Empties the previous list object before the field is replaced below.
        if (pointsOfInterest != null) {
            pointsOfInterest.clear();
        }
        // All takes every 360-photo point and is always ordered by distance, whatever the
        // categories' own ordering.
        if (subcategories.size() > 1 && childIndex == 1) {
            pointsOfInterest = CityContentManager.getPointsOfInterestWith360Photos(activity);
            pointsOfInterest = PointOfInterest.orderPointsOfInterestByDistance(pointsOfInterest);
        } else {
            Category category;
            if (subcategories.size() > 1) {
                category = subcategories.get(childIndex - 2);
            } else {
                category = subcategories.get(childIndex - 1);
            }
            // A category collects its own points plus those of its direct child categories. The
            // local subcategories shadows the field only inside this block.
            pointsOfInterest = CityContentManager.getPointsOfInterestWith360PhotosByCategoryId("" + category.getId(), activity);
            ArrayList<Category> subcategories = CityContentManager.getCategoriesByParentId("" + category.getId(), activity);
            for (Category subcategory : subcategories) {
                pointsOfInterest.addAll(CityContentManager.getPointsOfInterestWith360PhotosByCategoryId("" + subcategory.getId(), activity));
            }
            // pointsOrder picks the ordering: 0 is distance, 1 is alphabetical, 2 is position. Any
            // other value keeps the concatenated query order.
            if (category.getPointsOrder() == 0) {
                pointsOfInterest = PointOfInterest.orderPointsOfInterestByDistance(pointsOfInterest);
            } else if (category.getPointsOrder() == 1) {
                pointsOfInterest = PointOfInterest.orderPointsOfInterestAlphabetically(pointsOfInterest);
            } else if (category.getPointsOrder() == 2) {
                pointsOfInterest = PointOfInterest.orderPointsOfInterestByPosition(pointsOfInterest);
            }
        }

        // A point counts as placeable on the map only when its latitude and longitude are both
        // non-zero.
        boolean hasLocalizablePoints = false;
        for (PointOfInterest pointOfInterest : pointsOfInterest) {
            if (pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
                hasLocalizablePoints = true;
                break;
            }
        }

        // With the map collapsed, the list is always rebuilt. With the map expanded and pins to
        // show, the list only slides down out of the way and is not rebuilt. Without pins it is
        // rebuilt, and the last row task then slides it up over the map.
        if (isMapExpanded) {
            if (!hasLocalizablePoints) {
                fillPointsOfInterestList();
            } else {
                animateList(true);
            }
        } else {
            fillPointsOfInterestList();
        }
        googleMapFragment.setMapMarkers(pointsOfInterest);

        centerPointsOfInterestOnMap(isMapExpanded);
    }

    private void animateList(boolean down) {
        categoryScrollView.setVisibility(View.VISIBLE);
        // Each branch sets the final margins at once and starts a TranslateAnimation from the
        // old-minus-new offset back to 0, so the list appears to move from where it was. A call
        // asking for the position the list already holds only makes it visible.
        if (down && isListUp) {
            TranslateAnimation translateAnimation;
            if (isMapExpanded) {
                // Expanded map: the list starts just under the selector plus a fifth of the top
                // bar. On end it rests at the map's height and is hidden, leaving the whole map
                // free.
                translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
                        Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -mapFragmentLayout.getHeight() + selectorScrollView.getHeight() + (int) (getResources().getDimension(R.dimen.top_bar_height) * 0.2f), Animation.ABSOLUTE, 0.0f);
            } else {
                translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
                        Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -listTopMargin + selectorScrollView.getHeight(), Animation.ABSOLUTE, 0.0f);
            }
            translateAnimation.setDuration(300);
            translateAnimation.setInterpolator(new DecelerateInterpolator());
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    RelativeLayout.LayoutParams categoryScrollViewLayoutParams = (RelativeLayout.LayoutParams) categoryScrollView.getLayoutParams();
                    if (categoryScrollViewLayoutParams != null) {
                        if (isMapExpanded) {
                            categoryScrollViewLayoutParams.topMargin = mapFragmentLayout.getHeight();
                            categoryScrollView.setVisibility(View.GONE);
                        }
                        categoryScrollViewLayoutParams.bottomMargin = 0;
                        categoryScrollView.setLayoutParams(categoryScrollViewLayoutParams);
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            categoryScrollView.startAnimation(translateAnimation);
            RelativeLayout.LayoutParams categoryScrollViewLayoutParams = (RelativeLayout.LayoutParams) categoryScrollView.getLayoutParams();
            if (categoryScrollViewLayoutParams != null) {
                if (isMapExpanded) {
                    categoryScrollViewLayoutParams.topMargin = mapFragmentLayout.getHeight() - listTopMargin;
                } else {
                    categoryScrollViewLayoutParams.topMargin = (int) getResources().getDimension(R.dimen.top_bar_height);
                }
                // Temporary bottom margin for the slide; onAnimationEnd resets it to 0.
                categoryScrollViewLayoutParams.bottomMargin = -mapFragmentLayout.getHeight();
                categoryScrollView.setLayoutParams(categoryScrollViewLayoutParams);
            }
            if (isMapExpanded) {
                animateCloseMapButton(false);
            }
            isListUp = false;
        } else if (!down && !isListUp) {
            TranslateAnimation translateAnimation;
            if (isMapExpanded) {
                // Sliding up, the start offset equals the distance the top moves. With a 1200 px
                // map, a 150 px top bar and a 100 px selector, the expanded case starts 1200 - 30
                // - 100 = 1070 px below the list's new place.
                translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
                        Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, mapFragmentLayout.getHeight() - (int) (getResources().getDimension(R.dimen.top_bar_height) * 0.2f) - selectorScrollView.getHeight(), Animation.ABSOLUTE, 0.0f);
            } else {
                translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
                        Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, listTopMargin - selectorScrollView.getHeight(), Animation.ABSOLUTE, 0.0f);
            }
            translateAnimation.setDuration(300);
            translateAnimation.setInterpolator(new DecelerateInterpolator());
            categoryScrollView.startAnimation(translateAnimation);
            RelativeLayout.LayoutParams pointsOfInterestLayoutParams = (RelativeLayout.LayoutParams) categoryScrollView.getLayoutParams();
            if (pointsOfInterestLayoutParams != null) {
                if (isMapExpanded) {
                    pointsOfInterestLayoutParams.topMargin = -listTopMargin + (int) (getResources().getDimension(R.dimen.top_bar_height) * 0.2f) + selectorScrollView.getHeight();
                } else {
                    pointsOfInterestLayoutParams.topMargin = (int) getResources().getDimension(R.dimen.top_bar_height) + selectorScrollView.getHeight() - listTopMargin;
                }
                categoryScrollView.setLayoutParams(pointsOfInterestLayoutParams);
            }
            if (isMapExpanded) {
                animateCloseMapButton(true);
            }
            isListUp = true;
        }
    }

    /**
     * Rebuilds the list rows for pointsOfInterest with AsyncTasks: one batch for the rows visible
     * at first, then one task per remaining point. Every row is tagged with its list position.
     */
    public void fillPointsOfInterestList() {
        categoryScrollView = (CategoryScrollView) mainLayout.findViewById(R.id.customScrollView);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int mapHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, displayMetrics);
        int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, displayMetrics);
        int logoHeight = (int) getResources().getDimension(R.dimen.logo_height);

        int scrollViewHeight;
        // With the map expanded, the list area also includes the 300 dp map height minus the
        // selector.
        if (isMapExpanded) {
            scrollViewHeight = mapFragmentLayout.getHeight() - (int) (getResources().getDimension(R.dimen.top_bar_height) * 0.2f) + (mapHeight - selectorScrollView.getHeight());
        } else {
            scrollViewHeight = mapFragmentLayout.getHeight() - (int) getResources().getDimension(R.dimen.top_bar_height);
        }
        // Counts the rows that fit between the top bar and the list start. getDimension returns a
        // float, so this is not integer division. For example, (1200 - 400 - 150) / 136 = 4.78,
        // which rounds up to 5.
        int firstRowsShown = (int) Math.ceil((mapFragmentLayout.getHeight() - listTopMargin - getResources().getDimension(R.dimen.top_bar_height)) / rowHeight);

        ImageView backgroundLogo = (ImageView) mainLayout.findViewById(R.id.imageViewBackgroundLogo);
        android.view.ViewGroup.LayoutParams backgroundLogoLayoutParams = backgroundLogo.getLayoutParams();
        if (backgroundLogoLayoutParams != null) {
            // When the rows plus the logo fit in the space below the map, the logo view stretches
            // to fill what the rows leave; otherwise it keeps its normal height. Example: 900 px
            // of space and 3 rows of 136 px give 408 + 200 < 900, so the height is 492.
            if ((pointsOfInterest.size() * rowHeight) + logoHeight < scrollViewHeight - mapHeight) {
                backgroundLogoLayoutParams.height = (scrollViewHeight - mapHeight) - (pointsOfInterest.size() * rowHeight);
            } else {
                backgroundLogoLayoutParams.height = logoHeight;
            }
        }

        // If firstRowsShown is 0, the size check never matches, so the first batch takes every
        // point.
        ArrayList<PointOfInterest> firstPoints = new ArrayList<>(firstRowsShown);
        for (PointOfInterest pointOfInterest : pointsOfInterest) {
            firstPoints.add(pointOfInterest);
            if (firstPoints.size() == firstRowsShown) {
                break;
            }
        }

        // cancel(false) lets a running doInBackground finish. A cancelled AsyncTask does not
        // receive onPostExecute, so rows from an earlier fill are not added.
        for (PointOfInterestAdderTask pendingTask : adderTasks) {
            pendingTask.cancel(false);
        }
        adderTasks.clear();
        // Set after the old tasks are cancelled, so only the new tasks see it.
        clearList = true;
        PointOfInterestAdderTask firstTask = new PointOfInterestAdderTask(pointsOfInterestLayout, 0, firstPoints);
        adderTasks.add(firstTask);
        firstTask.execute();

        // Each remaining point gets its own task, with i as its start tag, so its row sorts by
        // list position.
        for (int i=firstPoints.size(); i<pointsOfInterest.size(); i++) {
            PointOfInterest pointOfInterest = pointsOfInterest.get(i);
            ArrayList<PointOfInterest> pointOfInterestList = new ArrayList<>();
            pointOfInterestList.add(pointOfInterest);
            PointOfInterestAdderTask adderTask = new PointOfInterestAdderTask(pointsOfInterestLayout, i, pointOfInterestList);
            adderTasks.add(adderTask);
            adderTask.execute();
        }
    }

    /**
     * Builds row views for a slice of points starting at index, then inserts them into the layout
     * on the UI thread. The layout is held through a WeakReference.
     */
    private class PointOfInterestAdderTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<LinearLayout> linearLayoutReference;
        private int index;
        private ArrayList<PointOfInterest> pointsOfInterest;
        private ArrayList<View> views;

        public PointOfInterestAdderTask(LinearLayout linearLayout, int index, ArrayList<PointOfInterest> pointsOfInterest) {
            this.linearLayoutReference = new WeakReference<>(linearLayout);
            this.index = index;
            this.pointsOfInterest = pointsOfInterest;
            views = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Row i of the slice gets tag index + i, which is its position in the full list.
            for (int i = 0; i< pointsOfInterest.size(); i++) {
                views.add(createPointsOfInterestListRow(index, i, pointsOfInterest.get(i)));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            LinearLayout linearLayout = linearLayoutReference.get();
            assert linearLayout != null;
            // The first task to post clears the previous rows and turns the flag off for the
            // others.
            if (clearList) {
                clearList = false;
                linearLayout.removeAllViews();
            }
            // Each view goes before the first child with a larger tag, or at the end, so rows stay
            // in list order whatever order the tasks finish in. Example: with rows 0 to 4 and 7
            // present, a task for 5 inserts before 7.
            for (View view : views) {
                boolean added = false;
                for (int i=0; i<linearLayout.getChildCount(); i++) {
                    View childView = linearLayout.getChildAt(i);
                    if (childView != null) {
                        if ((int)view.getTag() < (int)childView.getTag()) {
                            linearLayout.addView(view, i);
                            added = true;
                            break;
                        }
                    }
                }
                if (!added) {
                    linearLayout.addView(view, linearLayout.getChildCount());
                }
            }
            // The shadow, shine and background logo are shown when the first rows arrive, if they
            // are still invisible.
            if (mainLayout.findViewById(R.id.imageViewShadow).getVisibility() == View.INVISIBLE) {
                mainLayout.findViewById(R.id.imageViewShadow).setVisibility(View.VISIBLE);
                mainLayout.findViewById(R.id.imageViewListShining).setVisibility(View.VISIBLE);
                mainLayout.findViewById(R.id.imageViewBackgroundLogo).setVisibility(View.VISIBLE);
            }
            // Runs when the last row is in. Normally the list slides down if any point has
            // coordinates and up otherwise. If a contraction was requested, it is carried out now
            // instead.
            if (pointsOfInterestLayout.getChildCount() == Photos360Fragment.this.pointsOfInterest.size()) {
                if (!mapContractionProgrammed) {
                    boolean mapHasPins = false;
                    for (PointOfInterest pointOfInterest : Photos360Fragment.this.pointsOfInterest) {
                        if (pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
                            mapHasPins = true;
                            break;
                        }
                    }
                    animateList(mapHasPins);
                } else {
                    contractMap();
                }
            }
        }
    }

    /**
     * Returns a new Category carrying only the selected id, or -1 for All; the other constructor
     * arguments are fixed literals. It uses the same child-to-subcategory mapping as
     * selectSubcategory, so it needs a selected index of 1 or more.
     */
    public Category getSelectedCategory() {
        Category category;
        if (subcategories.size() > 1 && selectedSubcategoryIndex == 1) {
            category = new Category(-1, "", -2, "", 0, 0, "", "", "", false, false, false);
        } else {
            Category selectedCategory;
            if (subcategories.size() > 1) {
                selectedCategory = subcategories.get(selectedSubcategoryIndex - 2);
            } else {
                selectedCategory = subcategories.get(selectedSubcategoryIndex - 1);
            }
            category = new Category(selectedCategory.getId(), "", -2, "", 0, 0, "", "", "", false, false, false);
        }
        return category;
    }

    @Override
    public void scrollListUp() {
        // Scrolls whichever view is showing back to its top. selectSubcategory calls this before
        // every change of selection.
        if (isGalleryShown) {
            categoryGalleryFragment.scrollGalleryUp();
        } else {
            categoryScrollView.smoothScrollTo(0, 0);
        }
    }

    /**
     * Grows the map. The selector moves up by 80% of the top bar, the top bar and close button
     * animate, and the list slides down below the map and is hidden at the end.
     */
    public void expandMap() {
        mapExpanderButton.setVisibility(View.GONE);

        float distance = getResources().getDimension(R.dimen.top_bar_height) * 0.8f;
        TranslateAnimation selectorTranslateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, distance, Animation.ABSOLUTE, 0.0f);
        selectorTranslateAnimation.setDuration(350);
        selectorTranslateAnimation.setInterpolator(new LinearInterpolator());
        selectorScrollView.startAnimation(selectorTranslateAnimation);
        RelativeLayout.LayoutParams selectorScrollViewLayoutParams = (RelativeLayout.LayoutParams) selectorScrollView.getLayoutParams();
        if (selectorScrollViewLayoutParams != null) {
            // The margin moves to the new place at once, and the animation starts distance below
            // it, so the selector appears to rise from where it was.
            selectorScrollViewLayoutParams.topMargin -= (int) distance;
        }

        activity.navigationFragment.animateTopBar(false);
        animateCloseMapButton(false);
        // The start offset is the old top minus the new top. With a 1200 px map, listTopMargin
        // 400, top bar 150 and scrollY 0, the new top is 800 and the start is -650. The list
        // therefore starts at 150 and slides to 800.
        TranslateAnimation listTranslateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, -mapFragmentLayout.getHeight() + listTopMargin + getResources().getDimension(R.dimen.top_bar_height) - categoryScrollView.getScrollY(),
                Animation.ABSOLUTE, 0.0f);
        listTranslateAnimation.setDuration(350);
        listTranslateAnimation.setInterpolator(new LinearInterpolator());
        listTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                RelativeLayout.LayoutParams categoryScrollViewLayoutParams = (RelativeLayout.LayoutParams) categoryScrollView.getLayoutParams();
                if (categoryScrollViewLayoutParams != null) {
                    categoryScrollViewLayoutParams.topMargin = mapFragmentLayout.getHeight();
                    categoryScrollViewLayoutParams.bottomMargin = 0;
                    categoryScrollView.setLayoutParams(categoryScrollViewLayoutParams);
                    categoryScrollView.setVisibility(View.GONE);
                }
                // Scroll and row offset are reset once the list is hidden, so it reopens at its
                // top.
                categoryScrollView.scrollTo(0, 0);
                RelativeLayout.LayoutParams pointsOfInterestLayoutParams = (RelativeLayout.LayoutParams) pointsOfInterestLayout.getLayoutParams();
                if (pointsOfInterestLayoutParams != null) {
                    pointsOfInterestLayoutParams.topMargin = listTopMargin;
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        categoryScrollView.startAnimation(listTranslateAnimation);
        RelativeLayout.LayoutParams categoryScrollViewLayoutParams = (RelativeLayout.LayoutParams) categoryScrollView.getLayoutParams();
        if (categoryScrollViewLayoutParams != null) {
            categoryScrollViewLayoutParams.topMargin = mapFragmentLayout.getHeight() - listTopMargin + categoryScrollView.getScrollY();
            categoryScrollViewLayoutParams.bottomMargin = mapFragmentLayout.getHeight();
        }
        RelativeLayout.LayoutParams pointsOfInterestLayoutParams = (RelativeLayout.LayoutParams) pointsOfInterestLayout.getLayoutParams();
        if (pointsOfInterestLayoutParams != null) {
            // Pairs with adding scrollY to the list's top margin above, so the visible rows keep
            // their screen offset during the slide.
            pointsOfInterestLayoutParams.topMargin = listTopMargin - categoryScrollView.getScrollY();
        }

        isMapExpanded = true;
        // The flag is set before centering so the camera uses the expanded margins: no top bar and
        // no bottom margin.
        centerPointsOfInterestOnMap(true);
    }

    public void contractMap() {
        // Two-phase. The first call only sets mapContractionProgrammed and rebuilds the rows. When
        // the last row task posts, it calls this again, and that call animates and clears the
        // flag.
        if (mapContractionProgrammed) {
            activity.navigationFragment.animateTopBar(true);
            animateCloseMapButton(true);
            mapContractionProgrammed = false;

            mapExpanderButton.setVisibility(View.VISIBLE);
            categoryScrollView.setVisibility(View.VISIBLE);
            googleMapFragment.restoreMapMarkers();
            categoryScrollView.scrollTo(0, 0);

            float distance = getResources().getDimension(R.dimen.top_bar_height) * 0.8f;
            // Mirror of expandMap: the selector returns to the top-bar height, starting distance
            // above it and 100 ms late.
            TranslateAnimation selectorTranslateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, -distance, Animation.ABSOLUTE, 0.0f);
            selectorTranslateAnimation.setDuration(350);
            selectorTranslateAnimation.setStartOffset(100);
            selectorTranslateAnimation.setInterpolator(new LinearInterpolator());
            selectorScrollView.startAnimation(selectorTranslateAnimation);
            RelativeLayout.LayoutParams selectorScrollViewLayoutParams = (RelativeLayout.LayoutParams) selectorScrollView.getLayoutParams();
            if (selectorScrollViewLayoutParams != null) {
                selectorScrollViewLayoutParams.topMargin = (int) getResources().getDimension(R.dimen.top_bar_height);
            }

            // The list starts mapHeight - listTopMargin - topBar below its new top, for example
            // 1200 - 400 - 150 = 650 px, and slides up to rest under the top bar.
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, mapFragmentLayout.getHeight() - listTopMargin - getResources().getDimension(R.dimen.top_bar_height), Animation.ABSOLUTE, 0.0f);
            translateAnimation.setDuration(350);
            translateAnimation.setInterpolator(new LinearInterpolator());
            categoryScrollView.startAnimation(translateAnimation);
            RelativeLayout.LayoutParams categoryScrollViewLayoutParams = (RelativeLayout.LayoutParams) categoryScrollView.getLayoutParams();
            if (categoryScrollViewLayoutParams != null) {
                categoryScrollViewLayoutParams.topMargin = (int) getResources().getDimension(R.dimen.top_bar_height);
            }

            isMapExpanded = false;
            // isMapExpanded is already false here, so the camera uses the collapsed margins.
            centerPointsOfInterestOnMap(true);
        } else {
            mapContractionProgrammed = true;
            fillPointsOfInterestList();
        }
    }

    /**
     * Enters gallery mode, then adds the gallery fragment the first time or shows the existing
     * one, each with a slide-in animation.
     */
    public void showGallery() {
        isGalleryShown = true;
        requestToolbarRightIcon();

        if (categoryGalleryFragment == null) {
            categoryGalleryFragment = CategoryGalleryFragment.newInstance(true);
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
            fragmentTransaction.add(galleryFragmentLayout.getId(), categoryGalleryFragment);
            fragmentTransaction.commit();
            // The transaction runs at once so the fragment exists when the delayed reload calls
            // into it.
            getChildFragmentManager().executePendingTransactions();

            // After the 350 ms slide, the index is set to 0 so selectSubcategory reloads the
            // current choice into the gallery. The toolbar icon button is then enabled again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int currentIndex = selectedSubcategoryIndex;
                    selectedSubcategoryIndex = 0;
                    selectSubcategory(currentIndex);
                    activity.navigationFragment.setIconButtonEnabled(true);
                }
            }, 350);
        } else {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
            fragmentTransaction.show(categoryGalleryFragment);
            fragmentTransaction.commit();
            getChildFragmentManager().executePendingTransactions();
            // Same reload as the first-time path, delayed 360 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int currentIndex = selectedSubcategoryIndex;
                    selectedSubcategoryIndex = 0;
                    selectSubcategory(currentIndex);
                    activity.navigationFragment.setIconButtonEnabled(true);
                }
            }, 360);
        }
    }

    public void hideGallery() {
        // Leaves gallery mode in the reverse order. The flag is cleared first, so the reload below
        // goes to filterPointsOfInterest. The gallery is hidden 150 ms later and emptied 350 ms
        // after that.
        isGalleryShown = false;
        requestToolbarRightIcon();
        int currentIndex = selectedSubcategoryIndex;
        selectedSubcategoryIndex = 0;
        selectSubcategory(currentIndex);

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
        ArrayList<LatLng> pointsOfInterestCoordinates = new ArrayList<>();
        boolean hasCoordinates = false;
        // Every point's coordinates are collected, zeros included. The camera moves only when at
        // least one point has both coordinates non-zero.
        for (PointOfInterest pointOfInterest : pointsOfInterest) {
            if (!hasCoordinates && pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
                hasCoordinates = true;
            }
            pointsOfInterestCoordinates.add(new LatLng(pointOfInterest.getLatitude(), pointOfInterest.getLongitude()));
        }
        if (hasCoordinates) {
            float topBarHeight;
            if (isMapExpanded) {
                topBarHeight = 0;
            } else {
                topBarHeight = getResources().getDimension(R.dimen.top_bar_height);
            }
            float subcategoriesLayoutHeight = selectorScrollView.getHeight();
            // Margins are passed as ratios of the visible map band between the selector and the
            // list. Collapsed example: top bar 150, selector 100, listTopMargin 400 and map 1200
            // give a band of 300, a top ratio of 250 / 300 ≈ 0.83 and a bottom ratio of (1200 -
            // 400 - 300) / 300 ≈ 1.67. Expanded, the top bar counts as 0 and the bottom ratio is
            // 0.
            float visibleMapHeight = listTopMargin - subcategoriesLayoutHeight;
            float topProportion = (topBarHeight + subcategoriesLayoutHeight) / visibleMapHeight;
            float bottomProportion;
            if (isMapExpanded) {
                bottomProportion = 0;
            } else {
                bottomProportion = (mapFragmentLayout.getHeight() - listTopMargin - 2 * topBarHeight) / visibleMapHeight;
            }
            googleMapFragment.centerCoordinatesListOnMapWithMargins(pointsOfInterestCoordinates, topProportion, bottomProportion, animate);
        }
    }

    /**
     * Inflates one list row and wires its buttons. initial + index is the row's position in
     * pointsOfInterest: it is the sort tag, and plus one it is the number shown.
     */
    private View createPointsOfInterestListRow(int initial, int index, final PointOfInterest pointOfInterest) {
        View view = activity.getLayoutInflater().inflate(R.layout.row_list_category, pointsOfInterestLayout, false);
        if (view != null) {
            view.setTag(initial + index);
            RelativeLayout rowLayout = (RelativeLayout) view.findViewById(R.id.relativeLayoutContentRow);
            rowLayout.setOnTouchListener(subCategoryRowOnTouchListener);
            // The inner content row carries the point id as a string tag, separate from the outer
            // view's integer sort tag.
            rowLayout.setTag("" + pointOfInterest.getId());
            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Category category;
                    // Same child-to-subcategory mapping as getSelectedCategory, evaluated at click
                    // time, so it follows the current selection.
                    if (subcategories.size() > 1 && selectedSubcategoryIndex == 1) {
                        category = new Category(-1, "", -2, "", 0, 0, "", "", "", false, false, false);
                    } else {
                        Category selectedCategory;
                        if (subcategories.size() > 1) {
                            selectedCategory = subcategories.get(selectedSubcategoryIndex - 2);
                        } else {
                            selectedCategory = subcategories.get(selectedSubcategoryIndex - 1);
                        }
                        category = new Category(selectedCategory.getId(), "", -2, "", 0, 0, "", "", "", false, false, false);
                    }
                    // Passes the row's current place in the list, which matches pointsOfInterest
                    // because rows are inserted by tag.
                    int currentIndex = pointsOfInterestLayout.indexOfChild((View) v.getParent());
                    // An expanded map first restores the top bar and hides the close button before
                    // the detail screen opens.
                    if (isMapExpanded) {
                        activity.navigationFragment.animateTopBar(true);
                        animateCloseMapButton(true);
                    }
                    activity.navigationFragment.showResourcesDetailed(category, currentIndex, -1);
                }
            });

            ImageButton locationButton = (ImageButton) view.findViewById(R.id.imageButtonLocation);
            ImageButton favoriteButton = (ImageButton) view.findViewById(R.id.imageButtonFavorite);
            ImageButton routeButton = (ImageButton) view.findViewById(R.id.imageButtonRoute);
            TextView numberTextView = (TextView) view.findViewById(R.id.textViewNumberRow);
            TextView nameTextView = (TextView) view.findViewById(R.id.textViewNameRow);
            TextView categoryTextView = (TextView) view.findViewById(R.id.textViewCategoryRow);
            TextView distanceTextView = (TextView) view.findViewById(R.id.textViewDistanceRow);

            // The location button is wired only when both coordinates are non-zero.
            if (pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
                locationButton.setTag(pointOfInterest.getId() + "");
                locationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.navigationFragment.showMap((String) v.getTag());
                    }
                });
            }
            // The stored favourite ids are read once for each row built.
            ArrayList<String> ids = CityContentManager.getFavoritesPointsOfInterestIds(activity);
            if (ids.contains("" + pointOfInterest.getId())) {
                favoriteButton.setSelected(true);
            }
            favoriteButton.setTag(pointOfInterest.getId() + "");
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button's selected state and the stored favourites are changed together,
                    // keyed by the point id kept in the tag.
                    if (v.isSelected()) {
                        v.setSelected(false);
                        CityContentManager.deleteFavorite((String) v.getTag(), activity);
                    } else {
                        v.setSelected(true);
                        CityContentManager.insertFavorite((String) v.getTag(), activity);
                    }
                }
            });
            // Copied into finals so the dialog callback below can use them.
            final float pointOfInterestLatitude = pointOfInterest.getLatitude();
            final float pointOfInterestLongitude = pointOfInterest.getLongitude();

            if (pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
                routeButton.setTag(pointOfInterest.getLatitude() + "," + pointOfInterest.getLongitude());
                routeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no known location the user is asked for it, and no route dialog
                        // opens.
                        Location currentLocation = QuadedorLocationManager.getInstance().getCurrentLocation();
                        if (currentLocation == null) {
                            activity.showRequestLocationDialog();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(getResources().getString(R.string.ask_show_route));
                            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder.setPositiveButton(getResources().getString(R.string.go_ahead), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // The location is read again at confirm time, so the route
                                    // starts from where the device is then.
                                    Location currentLocation = QuadedorLocationManager.getInstance().getCurrentLocation();
                                    String originAddress = currentLocation.getLatitude() + "," + currentLocation.getLongitude();
                                    String destinationAddress = pointOfInterestLatitude + "," + pointOfInterestLongitude;

                                    final String GOOGLE_MAP_APP = "http://maps.google.com/maps";
                                    final String PARAMETER_ORIGIN = "saddr";
                                    final String PARAMETER_DESTINATION = "daddr";

                                    String intentAction = Intent.ACTION_VIEW;
                                    String uri =  GOOGLE_MAP_APP + "?" + PARAMETER_ORIGIN + "=" + originAddress + "&" + PARAMETER_DESTINATION + "=" + destinationAddress;
                                    Intent intent = new Intent(intentAction, Uri.parse(uri));

                                    startActivity(intent);
                                }
                            });
                            builder.show();
                        }
                    }
                });
            }

            StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, numberTextView);
            // Shown 1-based: position 0 displays 1.
            numberTextView.setText((initial + index + 1) + "");
            // The number is hidden only when both coordinates are 0. A point with just one zero
            // coordinate keeps its number but gets no location or route button.
            if (pointOfInterest.getLatitude() == 0 && pointOfInterest.getLongitude() == 0) {
                numberTextView.setVisibility(View.INVISIBLE);
            }
            StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, nameTextView);
            nameTextView.setText(pointOfInterest.getName().toUpperCase());
            StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, categoryTextView);
            categoryTextView.setText(CityContentManager.getCategoryNameById("" + pointOfInterest.getCategoryId(), activity));

            double distance = QuadedorLocationManager.getInstance().calculateDistanceToCurrentLocation(pointOfInterest.getLatitude(), pointOfInterest.getLongitude());
            String preferencesName = getResources().getString(R.string.app_preferences);
            SharedPreferences sharedPreferences = activity.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
            // The value is labelled as kilometres unless the distanceUnit preference is miles, in
            // which case it is divided by 1.609 first.
            String distanceUnit = sharedPreferences.getString("distanceUnit", "km");
            if (distanceUnit.equals("miles")) {
                distance = distance / 1.609;
                distanceUnit = getResources().getString(R.string.miles);
            } else {
                distanceUnit = getResources().getString(R.string.kilometers);
            }

            String distanceText;
            // Values of 1000 or more after conversion show nothing. From 100 the fraction is
            // dropped, so 250.7 shows 250. Smaller values show two decimals in the default locale;
            // 5 in miles mode becomes 5 / 1.609 ≈ 3.107, shown as 3.11 with the miles label.
            if (distance >= 1000) {
                distanceText = "";
            } else {
                String distanceValue;
                if (distance >= 100) {
                    distanceValue = "" + (int) distance;
                } else {
                    distanceValue = String.format("%.2f", distance);
                }
                distanceText = distanceValue + " " + distanceUnit;
            }
            StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, distanceTextView);
            distanceTextView.setText(distanceText);
        }
        return view;
    }

    @Override
    public void toggleFavorite(int pointOfInterestId) {
        View rowView = null;
        for (int i=0; i<pointsOfInterest.size(); i++) {
            if (pointsOfInterest.get(i).getId() == pointOfInterestId) {
                rowView = pointsOfInterestLayout.getChildAt(i);
                break;
            }
        }
        if (rowView != null) {
            View favoriteButton = rowView.findViewById(R.id.imageButtonFavorite);
            favoriteButton.setSelected(!favoriteButton.isSelected());
        }
    }
}
