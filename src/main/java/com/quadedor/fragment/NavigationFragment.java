/*
 * Hosts a top bar and a content frame, and swaps child screens into that frame through the child
 * fragment manager, tracking the visible one in currentFragment. Most show methods hide the
 * current child, add a new one whose tag and back-stack name are the same string, commit, and run
 * pending transactions at once, so the new child is attached before the caller touches it. Back
 * handling first offers the press to the child, then pops one entry and finds the new top child by
 * using the entry name as a tag. Child screens drive the bar's title, buttons, colour and
 * progress, and broadcast updates such as favourites, settings and bookings to matching children
 * anywhere on the stack. Opening the profile runs a network sequence: fetch profile messages, then
 * either register a session or show the login screen.
 */
package com.quadedor.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.quadedor.GoogleMapFragment;
import com.quadedor.MainActivity;
import com.quadedor.R;
import com.quadedor.Quadedor;
import com.quadedor.data.Booking;
import com.quadedor.data.Category;
import com.quadedor.data.Event;
import com.quadedor.data.PointOfInterest;
import com.quadedor.database.CityContentManager;
import com.quadedor.database.QuadedorDatabaseContent;
import com.quadedor.database.QuadedorParser;
import com.quadedor.manager.DataManager;
import com.quadedor.manager.SharedPreferencesManager;
import com.quadedor.manager.StyleManager;
import com.quadedor.network.CustomVolleyError;
import com.quadedor.network.RequestManager;
import com.quadedor.util.listeners.GoogleMapPointOfInterestSelectorClickListener;
import com.quadedor.util.views.tutorial.TutorialFragment;
import com.quadedor.util.views.tutorial.TutorialPageData;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the toolbar controller for its children through QuadedorNavigationToolbar. As the login
 * callback it hears about a finished registration through onRegistrationCompleted.
 */
public class NavigationFragment extends Fragment implements QuadedorNavigationToolbar,
        ProfileLoginFragment.OnProfileLogin {
    /**
     * Argument keys for the optional screen opened right after home. Both values must be present
     * for onCreateView to use them.
     */
    private static final String ARG_DEFAULT_TYPE = "argDefaultType";
    private static final String ARG_DEFAULT_ID = "argDefaultId";

    /**
     * Key under which the tutorial factory stores its page list. No code in this class reads the
     * list back from the arguments.
     */
    private static final String ARG_TUTORIAL = "argTutorial";

    /**
     * Filled from the arguments in onCreate and checked once in onCreateView. "resource" opens a
     * point of interest by id and "category" opens a category by id. Any other value, or a null in
     * either field, leaves the user on home.
     */
    public String defaultType;
    public String defaultId;

    /**
     * The child currently on top. Every show method sets it right after its commit, and
     * onBackPressed sets it again after a pop. Most methods here cast or test it to decide what to
     * forward. It is null until onCreateView has run showHome.
     */
    public Fragment currentFragment;

    private RelativeLayout mainLayout;
    private ProgressBar progressBarNavigationBar;
    private RelativeLayout topBarLayout;
    protected ImageButton backButton;
    protected TextView titleTextView;
    private ImageButton iconButton;

    private boolean languageChanged;

    /**
     * Set while the fragment is attached and cleared in onDetach. Every method that calls through
     * it, such as showMap, showCategoryContent or the back button listener, needs the fragment
     * attached.
     */
    public MainActivity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be a MainActivity. Any other activity makes this cast throw
        // ClassCastException during attach.
        this.activity = (MainActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        activity = null;
    }

    /**
     * The framework recreates fragments through this constructor. Any start-up state must
     * therefore travel in the arguments Bundle, which is what the factories below use.
     */
    public NavigationFragment() {
        // Required empty public constructor
    }

    public static NavigationFragment newInstance() {
        NavigationFragment fragment = new NavigationFragment();

        return fragment;
    }

    /**
     * Puts both defaults into the arguments, so they survive recreation by the framework and come
     * back in onCreate.
     */
    public static NavigationFragment newInstance(String defaultType, String defaultId) {
        NavigationFragment fragment = newInstance();

        Bundle args = new Bundle();
        args.putString(ARG_DEFAULT_TYPE, defaultType);
        args.putString(ARG_DEFAULT_ID, defaultId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Stores only the tutorial pages, so ARG_DEFAULT_TYPE and ARG_DEFAULT_ID are absent. onCreate
     * then reads null for both, and onCreateView shows only home.
     */
    public static NavigationFragment newInstance(final ArrayList<TutorialPageData> tutorialData) {
        NavigationFragment fragment = new NavigationFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_TUTORIAL, tutorialData);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() returns null for an instance from the no-argument newInstance(). The
        // resulting NullPointerException is caught and ignored, leaving both defaults null.
        try {
            defaultType = getArguments().getString(ARG_DEFAULT_TYPE);
            defaultId = getArguments().getString(ARG_DEFAULT_ID);
        } catch (NullPointerException e) {

        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself. Attaching it here as well would add it twice.
        mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_navigation, container, false);
        topBarLayout =  (RelativeLayout) mainLayout.findViewById(R.id.relativeLayoutTopBar);
        progressBarNavigationBar = (ProgressBar) mainLayout.findViewById(R.id.progressBarNavigationBar);

        backButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonBack);
        titleTextView = (TextView) mainLayout.findViewById(R.id.textViewTopTitle);
        iconButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonTopIcon);

        // The title uses the app's regular typeface from StyleManager instead of the default
        // system font.
        StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, titleTextView);
        // The swallowing click listener set below would otherwise play the click sound on every
        // tap that lands on the empty bar.
        topBarLayout.setSoundEffectsEnabled(false);
        // Swallows clicks so they don't reach the content underneath the top bar
        topBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // A TextView scrolls a MARQUEE ellipsis only while it is selected. setToolbarTitle
        // switches the ellipsis off during its animation and back to MARQUEE when it ends.
        titleTextView.setSelected(true);
        // A tap on the title scrolls the current child's list to the top, when that child supports
        // it.
        titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollListUp();
            }
        });

        // Every new view starts from a cleared back stack with HomeFragment as the only entry. A
        // default screen, if any, is then pushed on top of home, so back returns to home.
        showHome();

        // Example: type "resource" with id "42" opens point of interest "42" with search position
        // 0, keyword id 0, no promo. Type "category" first looks the category up in the stored
        // city content, then routes it through showCategoryContent.
        if (defaultType != null && defaultId != null) {
            if(defaultType.equals("resource")){
                showResource(defaultId, 0, 0, false, true);
            }else if(defaultType.equals("category")){
                Category category = CityContentManager.getCategoryById(defaultId, getActivity());
                showCategoryContent(category);
            }
        }

        return mainLayout;
    }

    public void setLanguageChanged(boolean languageChanged) {
        this.languageChanged = languageChanged;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if(currentFragment instanceof PointOfInterestFragment) {
                PointOfInterestFragment pointOfInterestFragment = (PointOfInterestFragment) currentFragment;
                pointOfInterestFragment.showGallery();
            }else if(currentFragment instanceof PointsOfInterestViewerFragment) {
                PointsOfInterestViewerFragment pointsOfInterestViewerFragment = (PointsOfInterestViewerFragment) currentFragment;
                pointsOfInterestViewerFragment.showGallery();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only a ScrollableFragment child can scroll to the top. For any other child the cast throws
     * ClassCastException, which is swallowed, so a title tap does nothing.
     */
    protected void scrollListUp() {
        try {
            ((ScrollableFragment) currentFragment).scrollListUp();
        } catch (ClassCastException e) {
        }
    }

    /**
     * Opens the swipeable detail pager at the marker's index. From a category list the item limit
     * is the number of loaded pages times 20: for example, 3 pages give 60. From the 360-photo
     * screen the limit passed is -1. The top bar is then slid back into view.
     */
    public void showPointOfInterestViewerFromMap(final int currentIndex) {
        if (currentFragment instanceof CategoryFragment) {
            CategoryFragment categoryFragment = (CategoryFragment) currentFragment;
            showResourcesDetailed(categoryFragment.getSelectedCategory(), currentIndex, categoryFragment.getPagesLoaded() * 20);
        }else if (currentFragment instanceof Photos360Fragment) {
            Photos360Fragment photos360Fragment = (Photos360Fragment) currentFragment;
            showResourcesDetailed(photos360Fragment.getSelectedCategory(), currentIndex, -1);
        }

        animateTopBar(true);
    }

    /**
     * true slides the bar fully into view; false moves it up by 80% of its height, leaving the
     * lower fifth visible. The layout margin changes at once, while the translation starts from
     * the old place. The bar therefore moves visibly over 350 ms instead of jumping.
     */
    public void animateTopBar(boolean inOut) {
        // getDimension returns pixels. For example, a 56dp bar at density 3 gives 168 px, so
        // heightValue2 is 134.4 px, and hiding sets topMargin to -134.
        float heightValue = getResources().getDimension(R.dimen.top_bar_height);
        float heightValue2 = 0.8f * heightValue;

        TranslateAnimation translateTopBar;
        TranslateAnimation translatePointer;
        if (inOut) {
            // Showing: the margin becomes 0 below, so the drawing starts 0.8 of the bar height
            // above its new place and moves down to rest.
            translateTopBar = new TranslateAnimation(
                    Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, -heightValue2, Animation.ABSOLUTE, 0f
            );
            translatePointer = new TranslateAnimation(
                    Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, -heightValue2, Animation.ABSOLUTE, 0f
            );

            translatePointer.setStartOffset(100);
        } else {
            // Hiding: the margin moves the bar up below, so the drawing starts 0.8 of the bar
            // height lower, where it sat, and slides up after a 100 ms delay.
            translateTopBar = new TranslateAnimation(
                    Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, heightValue2, Animation.ABSOLUTE, 0f
            );
            translateTopBar.setStartOffset(100);

            translatePointer = new TranslateAnimation(
                    Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, heightValue2, Animation.ABSOLUTE, 0f
            );
        }

        translateTopBar.setDuration(350);
        topBarLayout.startAnimation(translateTopBar);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topBarLayout.getLayoutParams();
        // Without layout params only the animation runs, and the bar returns to its old place when
        // the animation ends.
        if (params != null) {
            if (inOut) {
                params.topMargin = 0;
            } else {
                params.topMargin = -(int) heightValue2;
            }

            topBarLayout.setLayoutParams(params);
        }

        translatePointer.setDuration(350);
    }

    /**
     * Looks the back button up by id again. It is the same view held in backButton.
     */
    public void setBackButtonEnabled(boolean enabled) {
        this.mainLayout.findViewById(R.id.imageButtonBack).setEnabled(enabled);
    }

    public void setIconButtonEnabled(boolean enabled) {
        iconButton.setEnabled(enabled);
    }

    /**
     * The alpha change is only drawn by the animation, not set on the view. fillAfter keeps the
     * end value, 0.5 for disabled or 1.0 for enabled, once the 200 ms run finishes.
     */
    public void setIconButtonEnabledAnimated(boolean enabled) {
        iconButton.setEnabled(enabled);

        AlphaAnimation alphaAnimation;
        if(enabled) {
            alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
        }else{
            alphaAnimation = new AlphaAnimation(1.0f, 0.5f);
        }

        alphaAnimation.setDuration(200);
        alphaAnimation.setFillAfter(true);
        iconButton.startAnimation(alphaAnimation);
    }

    /**
     * Only the detail pager takes a touch offset; for any other child both setter and adder do
     * nothing.
     */
    public void setPointsOfInterestViewerTouchOffset(float offset) {
        if(currentFragment instanceof PointsOfInterestViewerFragment) {
            ((PointsOfInterestViewerFragment) currentFragment).setViewPagerTouchOffset(offset);
        }
    }

    public void addPointsOfInterestViewerTouchOffset(float offset) {
        if(currentFragment instanceof PointsOfInterestViewerFragment) {
            ((PointsOfInterestViewerFragment) currentFragment).addViewPagerTouchOffset(offset);
        }
    }

    /**
     * Walks every back-stack entry, not just the top, and uses each entry name as a tag. A child
     * that is not a SettingsFragment fails the cast, and a missing one gives a null, so only
     * SettingsFragment children are updated. This works only while every push uses the same string
     * for tag and back-stack name.
     */
    public void setSettingsDownloadLayoutVisibility(int visibility) {
        FragmentManager fragmentManager = getChildFragmentManager();

        int count = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
            try {
                String fragmentTag = fragmentManager.getBackStackEntryAt(i).getName();
                SettingsFragment fragment = (SettingsFragment) getChildFragmentManager().findFragmentByTag(fragmentTag);
                fragment.setDownloadLayoutVisibility(visibility);
            } catch (NullPointerException | ClassCastException e) {

            }
        }
    }

    /**
     * Same walk over the whole back stack as the download visibility setter, so a SettingsFragment
     * hidden under other screens also gets the new enabled state.
     */
    public void setSettingsNotificationsImageViewEnabled(boolean enabled) {
        FragmentManager fragmentManager = getChildFragmentManager();

        int count = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
            try {
                String fragmentTag = fragmentManager.getBackStackEntryAt(i).getName();
                SettingsFragment fragment = (SettingsFragment) getChildFragmentManager().findFragmentByTag(fragmentTag);
                fragment.setNotificationsImageViewEnabled(enabled);
            } catch (NullPointerException | ClassCastException e) {

            }
        }
    }

    /**
     * Removes the booking row from every BookingsFragment on the stack. Entries of other types are
     * skipped through the swallowed exceptions.
     */
    public void removeBookingsFragmentRow(String bookingId) {
        FragmentManager fragmentManager = getChildFragmentManager();

        int count = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
            try {
                String fragmentTag = fragmentManager.getBackStackEntryAt(i).getName();
                BookingsFragment fragment = (BookingsFragment) getChildFragmentManager().findFragmentByTag(fragmentTag);
                fragment.removeBookingRow(bookingId);
            } catch (NullPointerException | ClassCastException e) {

            }
        }
    }

    /**
     * Toggles the favourite in every FavoritableFragment on the stack, so screens under the top
     * one are already current when the user goes back. The navigation drawer is rebuilt after
     * that. When the Quadedor build check passes and favoritedUnfavorited is true, the id is also
     * registered through DataManager.
     */
    public void refreshFavorites(int pointOfInterestId, boolean favoritedUnfavorited) {
        FragmentManager fragmentManager = getChildFragmentManager();

        int count = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
            try {
                String fragmentTag = fragmentManager.getBackStackEntryAt(i).getName();
                FavoritableFragment fragment = (FavoritableFragment) getChildFragmentManager().findFragmentByTag(fragmentTag);
                fragment.toggleFavorite(pointOfInterestId);
            } catch (NullPointerException | ClassCastException e) {
            }
        }

        activity.setupNavigationDrawer();

        if(Quadedor.isEngelAndVölkers() && favoritedUnfavorited) {
            DataManager.registerEngelAndVolkersFavorite(getActivity(), String.valueOf(pointOfInterestId));
        }
    }

    /**
     * Moves the visible child's gallery to the given position. Only the single point-of-interest
     * screen and the detail pager are handled; other children are left unchanged.
     */
    public void updateGallery(int position) {
        if (currentFragment instanceof PointOfInterestFragment) {
            PointOfInterestFragment pointOfInterestFragment = (PointOfInterestFragment) currentFragment;
            pointOfInterestFragment.setGalleryCurrentItem(position);
        } else if (currentFragment instanceof PointsOfInterestViewerFragment) {
            PointsOfInterestViewerFragment pointsOfInterestViewerFragment = (PointsOfInterestViewerFragment) currentFragment;
            pointsOfInterestViewerFragment.setGalleryCurrentItem(position);
        }
    }

    /**
     * Both keyboard helpers go through the activity with a null argument and need the fragment
     * attached.
     */
    private void showKeyboard() {
        activity.showKeyboard(null);
    }

    public void hideKeyboard() {
        activity.hideKeyboard(null);
    }

    /**
     * Returns true when the press was used here. The child gets the first chance through
     * BackableFragment. Otherwise one entry is popped, but only while more than one is stacked, so
     * the bottom screen is never popped here. false tells the caller to handle the press itself.
     * Any NullPointerException also reports false.
     */
    public boolean onBackPressed() {
        boolean isOnBackPressedHandled = false;

        try {
            FragmentManager fragmentManager = getChildFragmentManager();

            if (currentFragment instanceof BackableFragment && ((BackableFragment) currentFragment).onBackPressed()) {
                isOnBackPressedHandled = true;
            } else if (fragmentManager.getBackStackEntryCount() > 1) {
                // The pop must finish synchronously so getCurrentFragment reads the new top entry.
                // Example: [Home, Category, PointOfInterest] becomes [Home, Category], and
                // currentFragment becomes the child tagged "CategoryFragment".
                fragmentManager.popBackStackImmediate();
                currentFragment = getCurrentFragment();
                isOnBackPressedHandled = true;
            }
        } catch (NullPointerException e) {
            isOnBackPressedHandled = false;
        }

        return isOnBackPressedHandled;
    }

    /**
     * Reads the name of the top back-stack entry and looks that name up as a tag. With an empty
     * stack the index is -1; the resulting IndexOutOfBoundsException is caught and the method
     * returns null.
     */
    private Fragment getCurrentFragment() {
        Fragment currentFragment = null;

        try {
            FragmentManager fragmentManager = getChildFragmentManager();
            String fragmentTag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            currentFragment = getChildFragmentManager().findFragmentByTag(fragmentTag);
        } catch (IndexOutOfBoundsException e) {

        }

        return currentFragment;
    }

    /**
     * The count is read once before the loop and each pop runs immediately. This empties the stack
     * entry by entry, removing every added child; showHome and showTutorial both depend on that.
     */
    private void clearBackStack() {
        FragmentManager fm = getChildFragmentManager();
        for (int i = 0, count = fm.getBackStackEntryCount(); i < count; i++) {
            fm.popBackStackImmediate();
        }
    }

    /**
     * Fixed category types go to their own screens. For other types, a grandparent category opens
     * a submenu. A category with any child categories, points of interest or routes opens the list
     * screen. A category with none of these falls back to the agenda.
     */
    public void showCategoryContent(final Category parentCategory) {
        if (parentCategory.getType() == Category.CATEGORY_TYPE.FAVORITE) {
            showFavorites();
        } else if (parentCategory.getType() == Category.CATEGORY_TYPE.SEARCH) {
            activity.showSearch();
        }  else if (parentCategory.getType() == Category.CATEGORY_TYPE.WEBVIEW) {
            showWebView(parentCategory.getSlug(), parentCategory.getName());
        } else if (parentCategory.getType() == Category.CATEGORY_TYPE.VILLAS) {
            showVillasMedical(parentCategory);
        } else if (parentCategory.getType() == Category.CATEGORY_TYPE.PROFILE) {
            showProfileOrDialog();
        } else {
            // isGrandParent is checked first, so a category that has grandchildren gets a submenu
            // even if it also holds points of interest directly.
            if (CityContentManager.isGrandParent(String.valueOf(parentCategory.getId()), getActivity())) {
                showSubmenu(parentCategory);
            } else if (CityContentManager.getCategoriesByParentId(String.valueOf(parentCategory.getId()), activity).size() > 0
                    || CityContentManager.getPointsOfInterestByCategoryId(String.valueOf(parentCategory.getId()), activity).size() > 0
                    || CityContentManager.getRoutesByCategoryId(String.valueOf(parentCategory.getId()), activity).size() > 0
                    ) {
                showResources(parentCategory);
            } else {
                showAgenda();
            }
        }
    }

    /**
     * The device id is read before the request, and the indeterminate progress dialog blocks the
     * screen until one of the callbacks dismisses it. On success the "messages" object is cached,
     * then the login check runs. A JSON error only dismisses the dialog. A network error falls
     * back to cached messages when any exist, and shows a connection toast otherwise.
     */
    private void showProfileOrDialog() {
        final int deviceId = SharedPreferencesManager.getInstance().getProfileDeviceId();
        final ProgressDialog progress = ProgressDialog.show(
                getActivity(), null, getActivity().getString(R.string.loading), true);
        RequestManager.getInstance().getProfileString(
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            SharedPreferencesManager.getInstance().setProfileMessages(new JSONObject(response).getJSONObject("messages").toString());
                            loginOrLaunchProfile(deviceId, progress);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progress.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        // Cached messages count as missing only when the stored value equals
                        // SharedPreferencesManager.EMPTY. Anything else lets the profile flow go
                        // on offline.
                        if(SharedPreferencesManager.getInstance().getProfileMessages().equals(SharedPreferencesManager.EMPTY)){
                            Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_SHORT).show();
                        }else{
                            loginOrLaunchProfile(deviceId, progress);
                        }
                    }
                }
        );
    }

    /**
     * Counts as logged in only with a non-zero device id and at least one stored federation
     * profile. Otherwise it goes straight to login. The caller's progress dialog is dismissed in
     * every branch below before a screen is pushed.
     */
    public void loginOrLaunchProfile(final int deviceId, final ProgressDialog progress) {
        boolean isUserLogged = deviceId != 0
                && QuadedorDatabaseContent.loadFederationProfiles(getActivity()).size() > 0;

        if (isUserLogged) {
            // On success the response replaces the stored federation profiles before the profile
            // screen opens, so that screen reads fresh data.
            RequestManager.getInstance().sendProfileRegisterSession(deviceId,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            QuadedorParser.parseFederationProfiles(getActivity(), response);
                            progress.dismiss();
                            showProfile();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progress.dismiss();
                            try {
                                // A status code of -1 keeps the stored profiles and opens the
                                // profile. Any other code, or an error with no status code, clears
                                // the stored profiles and asks the user to log in again.
                                if (((CustomVolleyError)error).getStatusCode() == -1) {
                                    showProfile();
                                }else{
                                    QuadedorDatabaseContent.clearProfiles(getActivity());
                                    showProfileLogin();
                                }
                            } catch (NullPointerException e) {
                                QuadedorDatabaseContent.clearProfiles(getActivity());
                                showProfileLogin();
                            }
                        }
                    }
            );
        } else {
            progress.dismiss();
            showProfileLogin();
        }
    }

    /**
     * The stack is emptied first, so no current child needs hiding and HomeFragment becomes the
     * only entry. That makes it the bottom screen onBackPressed never pops. No custom animations
     * are set, so home appears without a slide.
     */
    public void showHome() {
        HomeFragment homeFragment = HomeFragment.newInstance();
        FragmentManager fragmentManager = getChildFragmentManager();

        clearBackStack();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.frameLayoutContent, homeFragment, "HomeFragment");
        fragmentTransaction.addToBackStack("HomeFragment");
        fragmentTransaction.commit();
        currentFragment = homeFragment;

        fragmentManager.executePendingTransactions();
    }

    /**
     * Like home, the tutorial becomes the only entry on the stack. The close listener is attached
     * after executePendingTransactions, once the fragment is added.
     */
    public void showTutorial(ArrayList<TutorialPageData> tutorialData) {
        clearBackStack();

        TutorialFragment tutorialFragment = TutorialFragment.newInstance(tutorialData);
        FragmentManager fragmentManager = getChildFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The four ids are, in order, enter, exit, pop-enter and pop-exit. New screens slide in
        // from the right, and back slides them out to the right.
        fragmentTransaction.setCustomAnimations(
                R.anim.pull_in_from_right_ios7,
                R.anim.push_out_to_left_ios7,
                R.anim.pull_in_from_left_ios7,
                R.anim.push_out_to_right_ios7
        );
        fragmentTransaction.add(R.id.frameLayoutContent, tutorialFragment, "TutorialFragment");
        fragmentTransaction.addToBackStack("TutorialFragment");
        fragmentTransaction.commit();
        currentFragment = tutorialFragment;

        fragmentManager.executePendingTransactions();

        tutorialFragment.setOnCloseButtonListener(new TutorialFragment.OnCloseButton() {
            @Override
            public void onCloseButtonPressed() {
                // On close the bar slides in and home replaces the tutorial. The tutorial is
                // marked as shown only when it is not repeatable, so a repeatable tutorial stays
                // eligible to appear again.
                animateTopBar(true);

                if (!SharedPreferencesManager.getInstance().isTutorialRepeatable()) {
                    SharedPreferencesManager.getInstance().setTutorialShown(true);
                }
                showHome();
            }
        });
    }

    /**
     * Pushes a PDF screen for the url and title over the current child, with the standard slide.
     */
    public void showPdf(String url, String title) {
        PDFFragment pdfFragment = PDFFragment.newInstance(url, title);
        FragmentManager fragmentManager = getChildFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.pull_in_from_right_ios7,
                R.anim.push_out_to_left_ios7,
                R.anim.pull_in_from_left_ios7,
                R.anim.push_out_to_right_ios7
        );
        fragmentTransaction.hide(currentFragment);
        fragmentTransaction.add(R.id.frameLayoutContent, pdfFragment, "PDFFragment");
        fragmentTransaction.addToBackStack("PDFFragment");
        fragmentTransaction.commit();
        currentFragment = pdfFragment;

        fragmentManager.executePendingTransactions();
    }

    /**
     * Profile screens must not stay under the profile. The named pop is queued before this
     * transaction's commit, so the login entry and everything above it leave the stack first.
     * executePendingTransactions then runs both in order. If no entry has that name, nothing is
     * popped.
     */
    public void showProfile() {
        ProfileFragment profileFragment = ProfileFragment.newInstance();
        FragmentManager fragmentManager = getChildFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.pull_in_from_right_ios7,
                R.anim.push_out_to_left_ios7,
                R.anim.pull_in_from_left_ios7,
                R.anim.push_out_to_right_ios7
        );
        fragmentTransaction.hide(currentFragment);
        fragmentTransaction.add(R.id.frameLayoutContent, profileFragment, "ProfileFragment");
        fragmentTransaction.addToBackStack("ProfileFragment");
        fragmentManager.popBackStack("ProfileLoginFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentTransaction.commit();
        currentFragment = profileFragment;

        fragmentManager.executePendingTransactions();
    }

    /**
     * Only the category name is passed to the new screen; the category's id and type are not used
     * here.
     */
    private void showVillasMedical(final Category parentCategory) {
        VillasMedicalFragment villasMedicalFragment = VillasMedicalFragment.newInstance(parentCategory.getName());
        FragmentManager fragmentManager = getChildFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.pull_in_from_right_ios7,
                R.anim.push_out_to_left_ios7,
                R.anim.pull_in_from_left_ios7,
                R.anim.push_out_to_right_ios7
        );
        fragmentTransaction.hide(currentFragment);
        fragmentTransaction.add(R.id.frameLayoutContent, villasMedicalFragment, "VillasMedicalFragment");
        // This entry is pushed under the back stack name "VillasMedicalFragment", matching the
        // fragment's tag.
        fragmentTransaction.addToBackStack("VillasMedicalFragment");
        fragmentTransaction.commit();
        currentFragment = villasMedicalFragment;

        fragmentManager.executePendingTransactions();
    }

    /**
     * Pushes the login screen and then registers this fragment as its listener. When registration
     * completes, onRegistrationCompleted backs out and opens the profile.
     */
    public void showProfileLogin() {
        ProfileLoginFragment profileLoginFragment = ProfileLoginFragment.newInstance();
        FragmentManager fragmentManager = getChildFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.pull_in_from_right_ios7,
                R.anim.push_out_to_left_ios7,
                R.anim.pull_in_from_left_ios7,
                R.anim.push_out_to_right_ios7
        );
        fragmentTransaction.hide(currentFragment);
        fragmentTransaction.add(R.id.frameLayoutContent, profileLoginFragment, "ProfileLoginFragment");
        fragmentTransaction.addToBackStack("ProfileLoginFragment");
        fragmentTransaction.commit();
        currentFragment = profileLoginFragment;

        fragmentManager.executePendingTransactions();

        profileLoginFragment.setOnProfileDialogUserListener(this);
    }

    /**
     * Reached from showCategoryContent for web-view categories, where the category slug is passed
     * as the url.
     */
    public void showWebView(String url, String title) {
        WebViewFragment webViewFragment = WebViewFragment.newInstance(url, title);
        FragmentManager fragmentManager = getChildFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.pull_in_from_right_ios7,
                R.anim.push_out_to_left_ios7,
                R.anim.pull_in_from_left_ios7,
                R.anim.push_out_to_right_ios7
        );
        fragmentTransaction.hide(currentFragment);
        fragmentTransaction.add(R.id.frameLayoutContent, webViewFragment, "WebViewFragment");
        fragmentTransaction.addToBackStack("WebViewFragment");
        fragmentTransaction.commit();
        currentFragment = webViewFragment;

        fragmentManager.executePendingTransactions();
    }

    /**
     * Pushes the subcategory grid for a category that has grandchildren, keyed by the parent's id.
     */
    public void showSubmenu(final Category parentCategory) {
        SubcategoryFragment subcategoryFragment = SubcategoryFragment.newInstance(parentCategory.getId());
        FragmentManager fragmentManager = getChildFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.pull_in_from_right_ios7,
                R.anim.push_out_to_left_ios7,
                R.anim.pull_in_from_left_ios7,
                R.anim.push_out_to_right_ios7
        );
        fragmentTransaction.hide(currentFragment);
        fragmentTransaction.add(R.id.frameLayoutContent, subcategoryFragment, "SubcategoryFragment");
        fragmentTransaction.addToBackStack("SubcategoryFragment");
        fragmentTransaction.commit();
        currentFragment = subcategoryFragment;

        fragmentManager.executePendingTransactions();
    }

    /**
     * Pushes the list screen for a category. showPointOfInterestViewerFromMap later reads its
     * selected category and loaded page count.
     */
    public void showResources(final Category parentCategory) {
        CategoryFragment categoryFragment = CategoryFragment.newInstance(parentCategory.getId());
        FragmentManager fragmentManager = getChildFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.pull_in_from_right_ios7,
                R.anim.push_out_to_left_ios7,
                R.anim.pull_in_from_left_ios7,
                R.anim.push_out_to_right_ios7
        );
        fragmentTransaction.hide(currentFragment);
        fragmentTransaction.add(R.id.frameLayoutContent, categoryFragment, "CategoryFragment");
        fragmentTransaction.addToBackStack("CategoryFragment");
        fragmentTransaction.commit();
        currentFragment = categoryFragment;

        fragmentManager.executePendingTransactions();
    }

    /**
     * The animate flag is not read; every call gets the standard slide. The two -1 values and the
     * false argument are fixed for screens opened this way.
     */
    public void showResource(final String pointOfInterestId, final int positionInSearchList,
                             final int keywordId, final boolean showPromo, boolean animate) {
        PointOfInterestFragment pointOfInterestFragment = PointOfInterestFragment.newInstance(
                pointOfInterestId, positionInSearchList, keywordId, -1, -1, showPromo, false);
        FragmentManager fragmentManager = getChildFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.pull_in_from_right_ios7,
                R.anim.push_out_to_left_ios7,
                R.anim.pull_in_from_left_ios7,
                R.anim.push_out_to_right_ios7
        );
        fragmentTransaction.hide(currentFragment);
        fragmentTransaction.add(R.id.frameLayoutContent, pointOfInterestFragment, "PointOfInterestFragment");
        fragmentTransaction.addToBackStack("PointOfInterestFragment");
        fragmentTransaction.commit();
        currentFragment = pointOfInterestFragment;

        fragmentManager.executePendingTransactions();
    }

    /**
     * Pushes the swipeable detail pager starting at currentIndex, with limit passed straight
     * through to the new screen.
     */
    public void showResourcesDetailed(Category mainCategory, int currentIndex, int limit) {
        PointsOfInterestViewerFragment pointsOfInterestViewerFragment = PointsOfInterestViewerFragment.newInstance(mainCategory, currentIndex, limit);
        FragmentManager fragmentManager = getChildFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.pull_in_from_right_ios7,
                R.anim.push_out_to_left_ios7,
                R.anim.pull_in_from_left_ios7,
                R.anim.push_out_to_right_ios7
        );
        fragmentTransaction.hide(currentFragment);
        fragmentTransaction.add(R.id.frameLayoutContent, pointsOfInterestViewerFragment, "PointsOfInterestViewerFragment");
        fragmentTransaction.addToBackStack("PointsOfInterestViewerFragment");
        fragmentTransaction.commit();
        currentFragment = pointsOfInterestViewerFragment;

        fragmentManager.executePendingTransactions();
    }

    /**
     * Opens the event pager on the given list at position; the list is handed to the new screen as
     * it is.
     */
    public void showEventsViewer(ArrayList<Event> events, int position) {
        EventsViewerFragment eventsViewerFragment = EventsViewerFragment.newInstance(events, position);
        FragmentManager fragmentManager = getChildFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.pull_in_from_right_ios7,
                R.anim.push_out_to_left_ios7,
                R.anim.pull_in_from_left_ios7,
                R.anim.push_out_to_right_ios7
        );
        fragmentTransaction.hide(currentFragment);
        fragmentTransaction.add(R.id.frameLayoutContent, eventsViewerFragment, "EventsViewerFragment");
        fragmentTransaction.addToBackStack("EventsViewerFragment");
        fragmentTransaction.commit();
        currentFragment = eventsViewerFragment;

        fragmentManager.executePendingTransactions();
    }

    /**
     * Uses AgendaFragment.TAG as both tag and back-stack name, which keeps the tag-equals-name
     * rule that getCurrentFragment depends on.
     */
    public void showAgenda() {
        AgendaFragment agendaFragment = AgendaFragment.newInstance();
        FragmentManager fragmentManager = getChildFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.pull_in_from_right_ios7,
                R.anim.push_out_to_left_ios7,
                R.anim.pull_in_from_left_ios7,
                R.anim.push_out_to_right_ios7
        );
        fragmentTransaction.hide(currentFragment);
        fragmentTransaction.add(R.id.frameLayoutContent, agendaFragment, AgendaFragment.TAG);
        fragmentTransaction.addToBackStack(AgendaFragment.TAG);
        fragmentTransaction.commit();
        currentFragment = agendaFragment;

        fragmentManager.executePendingTransactions();
    }

    /**
     * Does nothing when the filters screen is already on top. An existing FiltersFragment found by
     * tag is reused and keeps the lists it was built with; the lists passed here are used only for
     * a new instance.
     */
    public void showFilters(ArrayList<Category> mainCategories, ArrayList<String> selectedCategoryList) {
        if (!(currentFragment instanceof FiltersFragment)) {
            FragmentManager fragmentManager = getChildFragmentManager();

            FiltersFragment filtersFragment = (FiltersFragment) fragmentManager.findFragmentByTag("FiltersFragment");
            if (filtersFragment == null) {
                filtersFragment = FiltersFragment.newInstance(mainCategories, selectedCategoryList);
            }

            // The child under the filters becomes the filter listener, so it must implement
            // FiltersFragment.FilterListener. Any other child makes this cast throw
            // ClassCastException.
            filtersFragment.setFilterListener((FiltersFragment.FilterListener) currentFragment);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(
                    R.anim.pull_in_from_right_ios7,
                    R.anim.push_out_to_left_ios7,
                    R.anim.pull_in_from_left_ios7,
                    R.anim.push_out_to_right_ios7
            );
            fragmentTransaction.hide(currentFragment);
            fragmentTransaction.add(R.id.frameLayoutContent, filtersFragment, "FiltersFragment");
            fragmentTransaction.addToBackStack("FiltersFragment");
            fragmentTransaction.commit();
            currentFragment = filtersFragment;

            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Locks portrait, then pushes a map that shows only the given point of interest. The map
     * fragment is set up after executePendingTransactions, once it is added.
     */
    public void showMap(String pointOfInterestId) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        GoogleMapFragment googleMapFragment = GoogleMapFragment.newInstance(false);
        FragmentManager fragmentManager = getChildFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.pull_in_from_right_ios7,
                R.anim.push_out_to_left_ios7,
                R.anim.pull_in_from_left_ios7,
                R.anim.push_out_to_right_ios7
        );
        fragmentTransaction.hide(currentFragment);
        fragmentTransaction.add(R.id.frameLayoutContent, googleMapFragment, "GoogleMapFragment");
        fragmentTransaction.addToBackStack("GoogleMapFragment");
        fragmentTransaction.commit();
        currentFragment = googleMapFragment;

        fragmentManager.executePendingTransactions();

        // The toolbar is set up here because the map fragment itself is not set up as a
        // QuadedorFragment by this method.
        setToolbarLeftBackButton();
        // A null drawable hides the right icon, and a null listener leaves the old click handler
        // on the now hidden button.
        setToolbarRightButton(null, null);

        // The coordinates come from the stored city content for this id, and the marker is centred
        // on them.
        PointOfInterest pointOfInterest = CityContentManager.getPointOfInterestById(pointOfInterestId, activity);

        googleMapFragment.setZoomControlsEnabled(false);
        googleMapFragment.setLocationEnabled(true);

        LatLng pir = new LatLng(pointOfInterest.getLatitude(), pointOfInterest.getLongitude());
        googleMapFragment.addPointOfInterestMarker(pointOfInterest);
        googleMapFragment.centerMapMarker(pir);

        // Marker taps go to a selector listener bound to this fragment, and info windows are
        // inflated with the activity's inflater.
        googleMapFragment.setOnMarkerClickListener(new GoogleMapPointOfInterestSelectorClickListener(this));
        googleMapFragment.setInfoWindowAdapter(activity.getLayoutInflater());
    }

    public void showPhotos360() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (!(currentFragment instanceof Photos360Fragment)) {
            FragmentManager fragmentManager = getChildFragmentManager();

            // An instance still held under this tag lies under another screen, so a new one is
            // added; the instanceof check above keeps it from being added twice while it is on top.
            Photos360Fragment photos360Fragment = (Photos360Fragment) fragmentManager.findFragmentByTag("Photos360Fragment");
            if (photos360Fragment == null || photos360Fragment.isAdded()) {
                photos360Fragment = Photos360Fragment.newInstance();
            }

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Zero for enter and exit means the screen appears without animation. Back still
            // slides it out to the right.
            fragmentTransaction.setCustomAnimations(
                    0,
                    0,
                    R.anim.pull_in_from_left_ios7,
                    R.anim.push_out_to_right_ios7
            );
            fragmentTransaction.hide(currentFragment);
            fragmentTransaction.add(R.id.frameLayoutContent, photos360Fragment, "Photos360Fragment");
            fragmentTransaction.addToBackStack("Photos360Fragment");
            fragmentTransaction.commit();
            currentFragment = photos360Fragment;

            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Skipped when bookings are already on top. A stored, non-attached instance under this tag is
     * reused, while an attached one leads to a fresh instance. The bookings are handed over only
     * after executePendingTransactions, once the fragment is added.
     */
    public void showBookings(ArrayList<Booking> bookings) {
        if (!(currentFragment instanceof BookingsFragment)) {
            FragmentManager fragmentManager = getChildFragmentManager();

            BookingsFragment bookingsFragment = (BookingsFragment) fragmentManager.findFragmentByTag("BookingsFragment");
            if (bookingsFragment == null || bookingsFragment.isAdded()) {
                bookingsFragment = BookingsFragment.newInstance();
            }

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(
                    0,
                    0,
                    R.anim.pull_in_from_left_ios7,
                    R.anim.push_out_to_right_ios7
            );
            fragmentTransaction.hide(currentFragment);
            fragmentTransaction.add(R.id.frameLayoutContent, bookingsFragment, "BookingsFragment");
            fragmentTransaction.addToBackStack("BookingsFragment");
            fragmentTransaction.commit();
            currentFragment = bookingsFragment;

            fragmentManager.executePendingTransactions();

            bookingsFragment.setBookings(bookings);
        }
    }

    /**
     * Same reuse rule and no-animation entry as bookings, for the promotions screen.
     */
    public void showPromos() {
        if (!(currentFragment instanceof PromosFragment)) {
            FragmentManager fragmentManager = getChildFragmentManager();

            PromosFragment promosFragment = (PromosFragment) fragmentManager.findFragmentByTag("PromosFragment");
            if (promosFragment == null || promosFragment.isAdded()) {
                promosFragment = PromosFragment.newInstance();
            }

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(
                    0,
                    0,
                    R.anim.pull_in_from_left_ios7,
                    R.anim.push_out_to_right_ios7
            );
            fragmentTransaction.hide(currentFragment);
            fragmentTransaction.add(R.id.frameLayoutContent, promosFragment, "PromosFragment");
            fragmentTransaction.addToBackStack("PromosFragment");
            fragmentTransaction.commit();
            currentFragment = promosFragment;

            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Same reuse rule as promotions. removeBookingsFragmentRow and the settings setters find this
     * screen by its "SettingsFragment" tag even when it is buried in the stack.
     */
    public void showSettings() {
        if (!(currentFragment instanceof com.quadedor.fragment.SettingsFragment)) {
            FragmentManager fragmentManager = getChildFragmentManager();

            com.quadedor.fragment.SettingsFragment settingsFragment =
                    (com.quadedor.fragment.SettingsFragment) fragmentManager.findFragmentByTag("SettingsFragment");
            if (settingsFragment == null || settingsFragment.isAdded()) {
                settingsFragment = com.quadedor.fragment.SettingsFragment.newInstance();
            }

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(
                    0,
                    0,
                    R.anim.pull_in_from_left_ios7,
                    R.anim.push_out_to_right_ios7
            );
            fragmentTransaction.hide(currentFragment);
            fragmentTransaction.add(R.id.frameLayoutContent, settingsFragment, "SettingsFragment");
            fragmentTransaction.addToBackStack("SettingsFragment");
            fragmentTransaction.commit();
            currentFragment = settingsFragment;

            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Locks portrait first, then follows the same reuse rule as settings. refreshFavorites can
     * still update this screen after other screens are pushed over it.
     */
    public void showFavorites() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (!(currentFragment instanceof FavoritesFragment)) {
            FragmentManager fragmentManager = getChildFragmentManager();

            FavoritesFragment favoritesFragment = (FavoritesFragment) fragmentManager.findFragmentByTag("FavoritesFragment");
            if (favoritesFragment == null || favoritesFragment.isAdded()) {
                favoritesFragment = FavoritesFragment.newInstance();
            }

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(
                    0,
                    0,
                    R.anim.pull_in_from_left_ios7,
                    R.anim.push_out_to_right_ios7
            );
            fragmentTransaction.hide(currentFragment);
            fragmentTransaction.add(R.id.frameLayoutContent, favoritesFragment, "FavoritesFragment");
            fragmentTransaction.addToBackStack("FavoritesFragment");
            fragmentTransaction.commit();
            currentFragment = favoritesFragment;

            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Toggles the plus panel on the visible point-of-interest screen or pager, and turns the icon
     * to match. Opening turns it from 0 to -45 degrees around its centre, and closing turns it
     * back. fillAfter keeps the turned drawing after the 250 ms run. Exceptions are swallowed, so
     * a failure leaves panel and icon as they were.
     */
    public void animatePlusPanel() {
        try {
            if (currentFragment instanceof PointOfInterestFragment) {
                PointOfInterestFragment pointOfInterestFragment = (PointOfInterestFragment) currentFragment;

                RotateAnimation rotateAnimation;
                if (pointOfInterestFragment.isPlusPanelShown()) {
                    pointOfInterestFragment.hidePlusPanel();
                    rotateAnimation = new RotateAnimation(
                            -45f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                } else {
                    pointOfInterestFragment.showPlusPanel();
                    rotateAnimation = new RotateAnimation(
                            0f, -45f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                }

                rotateAnimation.setDuration(250);
                rotateAnimation.setFillAfter(true);
                iconButton.startAnimation(rotateAnimation);
            } else if(currentFragment instanceof PointsOfInterestViewerFragment) {
                PointsOfInterestViewerFragment pointsOfInterestViewerFragment = (PointsOfInterestViewerFragment) currentFragment;

                RotateAnimation rotateAnimation;
                if (pointsOfInterestViewerFragment.isPlusPanelShown()) {
                    pointsOfInterestViewerFragment.hidePlusPanel();
                    rotateAnimation = new RotateAnimation(
                            -45f, 0f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                } else {
                    pointsOfInterestViewerFragment.showPlusPanel();
                    rotateAnimation = new RotateAnimation(
                            0f, -45f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                }

                rotateAnimation.setDuration(250);
                rotateAnimation.setFillAfter(true);
                iconButton.startAnimation(rotateAnimation);
            }
        } catch (NullPointerException | ClassCastException e) {

        }
    }

    /**
     * Unlike the toggle, this only closes. The icon is turned back only when the panel was open,
     * so it is never rotated past 0.
     */
    public void hideShownPlusPanel() {
        try {
            if (currentFragment instanceof PointOfInterestFragment) {
                PointOfInterestFragment pointOfInterestFragment = (PointOfInterestFragment) currentFragment;

                if (pointOfInterestFragment.isPlusPanelShown()) {
                    pointOfInterestFragment.hidePlusPanel();

                    RotateAnimation rotateAnimation = new RotateAnimation(-45f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setDuration(250);
                    rotateAnimation.setFillAfter(true);
                    iconButton.startAnimation(rotateAnimation);
                }
            } else if(currentFragment instanceof PointsOfInterestViewerFragment) {
                PointsOfInterestViewerFragment pointsOfInterestViewerFragment = (PointsOfInterestViewerFragment) currentFragment;

                if (pointsOfInterestViewerFragment.isPlusPanelShown()) {
                    pointsOfInterestViewerFragment.hidePlusPanel();

                    RotateAnimation rotateAnimation = new RotateAnimation(-45f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setDuration(250);
                    rotateAnimation.setFillAfter(true);
                    iconButton.startAnimation(rotateAnimation);
                }
            }
        } catch (NullPointerException | ClassCastException e) {

        }
    }

    /**
     * The bar shows only strictly between 0 and 100. For example, 45 shows it at 45, while 0 and
     * 100 both hide it. The value is stored either way.
     */
    public void setToolbarProgress(int progress) {
        if(progress > 0 && progress < 100){
            progressBarNavigationBar.setVisibility(View.VISIBLE);
        }else{
            progressBarNavigationBar.setVisibility(View.GONE);
        }
        progressBarNavigationBar.setProgress(progress);
    }

    /**
     * Colours all but the last word in title_bar, and the last word keeps now_color. Example: "Old
     * Town Bars" gives titleWord "Bars", so the span covers indexes 0 to 9, "Old Town ". When
     * app_content_title_full_white is true, titleWord is empty and the span covers the whole
     * title.
     */
    public void setToolbarTitle(String title) {
        titleTextView.setTextColor(getResources().getColor(R.color.now_color));

        String titleWord = getResources().getBoolean(R.bool.app_content_title_full_white) ?
                "" : title.substring(title.lastIndexOf(" ") + 1);

        Spannable wordtoSpan = new SpannableString(title);
        wordtoSpan.setSpan(new ForegroundColorSpan(
                getResources().getColor(R.color.title_bar)), 0, title.length() - titleWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleTextView.setText(wordtoSpan);
    }

    /**
     * NONE sets the text at once. Otherwise the old title fades out over 150 ms while sliding half
     * the bar width away for 175 ms: right for RIGHT, left for anything else. Then the new title
     * slides in from the opposite side. Example: a 1080 px bar gives a 540 px slide. Unlike the
     * one-argument version, the whole title is in title_bar colour.
     */
    public void setToolbarTitle(final String title, final ANIMATION animationMode) {
        titleTextView.setTextColor(getResources().getColor(R.color.title_bar));

        if(animationMode == ANIMATION.NONE) {
            titleTextView.setText(title);
        }else{
            RelativeLayout topBarLayout =
                (RelativeLayout) mainLayout.findViewById(R.id.relativeLayoutTopBar);
            // Read at call time. A bar that has not been laid out yet has width 0, which leaves
            // only the fade.
            final int barWidth = topBarLayout.getWidth();

            AnimationSet set = new AnimationSet(true);
            set.setInterpolator(new LinearInterpolator());

            AlphaAnimation fadeOutViewChange = new AlphaAnimation(1.0f, 0.0f);
            fadeOutViewChange.setDuration(150);

            TranslateAnimation slideHideViewChange;
            if(animationMode == ANIMATION.RIGHT) {
                slideHideViewChange = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
                        barWidth /2, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
            }else{
                slideHideViewChange = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
                        -barWidth /2, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
            }
            slideHideViewChange.setDuration(175);

            set.addAnimation(fadeOutViewChange);
            set.addAnimation(slideHideViewChange);

            set.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The ellipsis is dropped while the text moves and is restored to MARQUEE when
                    // the slide-in ends.
                    titleTextView.setEllipsize(null);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The new text is set only after the fade-out ends, so the old title is what
                    // slides away.
                    titleTextView.setText(title);

                    AnimationSet set = new AnimationSet(true);
                    set.setInterpolator(new LinearInterpolator());
                    set.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        }
                    });

                    AlphaAnimation fadeInViewChange = new AlphaAnimation(0.0f, 1.0f);
                    fadeInViewChange.setDuration(150);
                    // The fade-in starts 25 ms after the slide begins, so the title appears while
                    // already moving in.
                    fadeInViewChange.setStartOffset(25);

                    TranslateAnimation slideShowViewChange;
                    if(animationMode == ANIMATION.RIGHT) {
                        slideShowViewChange = new TranslateAnimation(Animation.ABSOLUTE,
                                -barWidth /2, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
                    }else{
                        slideShowViewChange = new TranslateAnimation(Animation.ABSOLUTE,
                                barWidth /2, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
                    }
                    slideShowViewChange.setDuration(175);

                    set.addAnimation(fadeInViewChange);
                    set.addAnimation(slideShowViewChange);

                    titleTextView.startAnimation(set);
                }
            });

            this.titleTextView.startAnimation(set);
        }
    }

    /**
     * A null drawable makes the button INVISIBLE, so it still takes its space in the bar. A null
     * listener keeps whatever click handler was set before.
     */
    public void setToolbarRightButton(Integer drawableId, View.OnClickListener listener) {
        if (drawableId != null) {
            iconButton.setImageDrawable(getResources().getDrawable(drawableId));
            iconButton.setVisibility(View.VISIBLE);
        } else {
            iconButton.setVisibility(View.INVISIBLE);
        }

        if (listener != null) {
            iconButton.setOnClickListener(listener);
        }
    }

    public void setToolbarLeftButton(@NonNull Integer drawableId,@Nullable View.OnClickListener listener) {
        if (drawableId != null) {
            backButton.setImageDrawable(getResources().getDrawable(drawableId));
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }

        if (listener != null) {
            backButton.setOnClickListener(listener);
        }
    }

    /**
     * The back arrow goes through the activity's back handling instead of popping here directly.
     */
    @Override
    public void setToolbarLeftBackButton() {
        backButton.setImageDrawable(getResources().getDrawable(R.drawable.back_button));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        backButton.setVisibility(View.VISIBLE);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setToolbarColor(Integer color) {
        topBarLayout.setBackgroundColor(color);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(color);
        }
    }

    /**
     * Resets both the bar and, from Lollipop on, the status bar to now_color.
     */
    @Override
    public void setToolbarDefaultColor() {
        setToolbarColor(getResources().getColor(R.color.now_color));
    }

    /**
     * Backs out of the login screen, then opens the profile. showProfile also pops any remaining
     * login entry by name.
     */
    @Override
    public void onRegistrationCompleted() {
        onBackPressed();
        showProfile();
    }

    /**
     * None of the show methods here call this. showMap sets the back and right buttons itself
     * instead.
     */
    public void setupToolbar() {
        // Only QuadedorFragment screens set up the toolbar themselves. For others it is left as it
        // is.
        if(currentFragment instanceof QuadedorFragment) {
            ((QuadedorFragment) currentFragment).setupToolbar();
        }
    }
}
