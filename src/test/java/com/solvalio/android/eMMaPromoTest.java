/*
 * Each test starts an eMMa session with started(), opens a PromoActivity and asks eMMa to check
 * for one kind of promo. It waits until the promo's view appears in the content frame, then checks
 * what it shows, the counters kept in prefs() and the click reports that reach the server. Click
 * reports are counted before the click and then awaited to grow, so reports from earlier steps
 * cannot satisfy a check. The last test sets a device location and later eMMaBaseSDK.city to show
 * how the city filter gates a promo.
 */
package com.solvalio.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: in-app promos (web view, tab, fragment, ad ball, banner, text strip) and their click reports. */
@RunWith(RobolectricTestRunner.class)
public class eMMaPromoTest extends eMMaTestSupport {

    /**
     * Implements the fragment promo callback: it adds an eMMaFragmentWebView for the given url to
     * the content frame. It also records the tab name so the test knows the callback ran.
     */
    public static class PromoActivity extends FragmentActivity implements eMMaPromoFragmentInterface {
        String tabName;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A bare FrameLayout is none of the types the tests look for in content, so child
            // finds only the views that promos add.
            setContentView(new FrameLayout(this));
        }

        @Override
        public void onAddeMMaTab(String url, String tabName, String tabIcon) {
            this.tabName = tabName;
            eMMaFragmentWebView fragment = new eMMaFragmentWebView();
            Bundle args = new Bundle();
            args.putString("url", url);
            fragment.setArguments(args);
            // commit is asynchronous, so the test runs executePendingTransactions before reading
            // the fragment's view.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    private static ViewGroup content(Activity activity) {
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    /**
     * Returns the first direct child of the given type, or null; deeper views are not searched.
     */
    private static <T extends View> T child(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return type.cast(group.getChildAt(i));
            }
        }
        return null;
    }

    /** The click reports the server has received for a kind of communication and a promo. */
    private static int clicks(String communicationId, String campaignId) throws Exception {
        // Counts the reports whose emma_communication_id and emma_campaign_id both match, e.g.
        // ("3", "13") for the tab and fragment promos.
        int n = 0;
        for (JSONObject r : received("setcommunicationinteract")) {
            JSONObject json = r.getJSONObject("json");
            n += communicationId.equals(json.getString("emma_communication_id")) && campaignId.equals(json.getString("emma_campaign_id")) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void fullScreenWebViewIsShownAndClosed() throws Exception {
        started();
        Activity activity = Robolectric.buildActivity(PromoActivity.class).setup().get();
        eMMa.checkForWebview(activity);
        waitFor(() -> child(content(activity), RelativeLayout.class) != null);
        RelativeLayout promo = child(content(activity), RelativeLayout.class);
        // The promo's first child is its web view and its second is the close button.
        WebView webview = (WebView) promo.getChildAt(0);
        assertTrue(shadowOf(webview).getLastLoadedUrl().endsWith("/emma/welcome.html"));
        // eMMa_promoview_11 counts the showings of this web view, one so far.
        assertEquals(1, prefs().getInt("eMMa_promoview_11", 0));
        ((Button) promo.getChildAt(1)).performClick();
        assertEquals(View.GONE, promo.getVisibility());
    }

    @Test
    public void tabPromoOpensItsWebViewAndReportsTheClick() throws Exception {
        started();
        Activity activity = Robolectric.buildActivity(PromoActivity.class).setup().get();
        TabHost tabHost = new TabHost(activity);
        // the views TabHost.setup() looks for
        LinearLayout frame = new LinearLayout(activity);
        TabWidget tabs = new TabWidget(activity);
        tabs.setId(android.R.id.tabs);
        FrameLayout tabContent = new FrameLayout(activity);
        tabContent.setId(android.R.id.tabcontent);
        frame.addView(tabs);
        frame.addView(tabContent);
        tabHost.addView(frame);
        eMMa.checkForPromoOnTabHost(activity, tabHost);
        // The promo tab is looked up by the tag it is added with, so the wait ends once eMMa has
        // added it.
        waitFor(() -> shadowOf(tabHost).getSpecByTag("TAG_PROMO_EMMA") != null);
        ShadowTabHost.ShadowTabSpec tab = shadowOf(shadowOf(tabHost).getSpecByTag("TAG_PROMO_EMMA"));
        assertEquals("Offers", tab.getIndicatorLabel());
        assertNotNull(tab.getIndicatorIcon());
        Intent intent = tab.getContentAsIntent();
        assertEquals(eMMaTabWebView.class.getName(), intent.getComponent().getClassName());
        // Counted before the tab's activity starts, so the wait below needs a new report.
        int clicks = clicks("3", "13");
        // Starting the tab's web view activity is what sends the click report.
        Robolectric.buildActivity(eMMaTabWebView.class, intent).setup();
        waitFor(() -> clicks("3", "13") > clicks);
    }

    @Test
    public void fragmentPromoIsHandedToTheApp() throws Exception {
        started();
        PromoActivity activity = Robolectric.buildActivity(PromoActivity.class).setup().get();
        int clicks = clicks("3", "13");
        eMMa.checkForPromoFragment(activity);
        waitFor(() -> activity.tabName != null);
        // Attaches the fragment committed in the callback so that getView returns its web view.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals("Offers", activity.tabName);
        WebView webview = (WebView) activity.getSupportFragmentManager().getFragments().get(0).getView();
        assertTrue(shadowOf(webview).getLastLoadedUrl().endsWith("/emma/offers.html"));
        waitFor(() -> clicks("3", "13") > clicks);
    }

    @Test
    public void adBallOpensThePromoAndReportsTheClick() throws Exception {
        started();
        Activity activity = Robolectric.buildActivity(PromoActivity.class).setup().get();
        eMMa.checkForAdBall(activity);
        // Also waits for the ball's image to have a drawable before clicking it.
        waitFor(() -> child(content(activity), eMMaAdBall.class) != null
                && ((ImageView) child(content(activity), eMMaAdBall.class).getChildAt(0)).getDrawable() != null);
        eMMaAdBall ball = child(content(activity), eMMaAdBall.class);
        int clicks = clicks("4", "14");
        ball.getChildAt(0).performClick();
        // The click leaves a WebView as the ball's first child, where an ImageView was before,
        // showing the offers page.
        assertTrue(shadowOf((WebView) ball.getChildAt(0)).getLastLoadedUrl().endsWith("/emma/offers.html"));
        waitFor(() -> clicks("4", "14") > clicks);
        // closeAdBall returns true here and removes the ball from the content frame.
        assertTrue(eMMa.closeAdBall());
        assertEquals(null, child(content(activity), eMMaAdBall.class));
    }

    @Test
    public void bannerIsShownWithinItsLimitsAndReportsTheClick() throws Exception {
        started();
        Activity activity = Robolectric.buildActivity(PromoActivity.class).setup().get();
        eMMa.checkForBanner(activity);
        waitFor(() -> child(content(activity), eMMaBanner.class) != null);
        // eMMa_banner_15 counts the banner's showings, one so far.
        assertEquals(1, prefs().getInt("eMMa_banner_15", 0));
        ViewGroup bar = (ViewGroup) child(content(activity), eMMaBanner.class).getChildAt(0);
        int clicks = clicks("5", "15");
        bar.getChildAt(0).performClick();
        waitFor(() -> clicks("5", "15") > clicks);
        // at most three showings (emma_banner_max)
        prefs().edit().putInt("eMMa_banner_15", 3).commit();
        eMMa.checkForBanner(activity);
        // At the limit the check leaves no banner in the content frame.
        waitFor(() -> child(content(activity), eMMaBanner.class) == null);
    }

    @Test
    public void textStripIsShownAtTheTop() throws Exception {
        started();
        Activity activity = Robolectric.buildActivity(PromoActivity.class).setup().get();
        eMMa.checkForStrip(activity);
        waitFor(() -> child(content(activity), LinearLayout.class) != null);
        TextView strip = (TextView) child(content(activity), LinearLayout.class).getChildAt(0);
        assertTrue(strip.getText().toString().startsWith("Free entry to the Cala d'Or market this Sunday"));
        // The strip also puts the window in fullscreen.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void promoFilterFollowsTheDeviceLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The fine location permission plus a last known GPS fix give eMMa a location to report.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.57);
        here.setLongitude(2.65);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        startSession(APP_KEY);
        // The session start event carries the latitude as the string "39.57".
        assertEquals("39.57", find("trackevent", "eventName", "emma_start_session").getString("latitude"));
        Activity activity = Robolectric.buildActivity(PromoActivity.class).setup().get();
        // the "booking" promo is only for Palma
        eMMa.checkForWebview(activity, "booking");
        // The server receiving the check proves it ran; idling the main looper then lets any view
        // it would add appear, so the absence asserted next is meaningful.
        waitFor(() -> find("checkwebview", "emma_webview_label", "booking") != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(child(content(activity), RelativeLayout.class));
        // Setting the city directly lets the Palma-only promo match on the next check.
        eMMaBaseSDK.city = "Palma";
        eMMa.checkForWebview(activity, "booking");
        waitFor(() -> child(content(activity), RelativeLayout.class) != null);
        WebView webview = (WebView) child(content(activity), RelativeLayout.class).getChildAt(0);
        assertTrue(shadowOf(webview).getLastLoadedUrl().endsWith("/emma/offers.html"));
    }
}
