/*
 * Holds one process-wide DataManager whose tutorial list lives only in memory, replaced whole by
 * setTutorialData and read back by getTutorialData. Separately, a static helper posts a favourite
 * point of interest to the backend through HttpRequester, without touching that state.
 */
package com.quadedor.manager;

import android.content.Context;

import com.quadedor.network.HttpCallback;
import com.quadedor.network.HttpRequester;
import com.quadedor.network.URLManager;
import com.quadedor.util.views.tutorial.TutorialPageData;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Data the app keeps in memory between screens: the tutorial slides last received from the
 * backend, which TutorialActivity shows again.
 */
public class DataManager {

    private static DataManager instance;

    private ArrayList<TutorialPageData> tutorialData = new ArrayList<>();

    /**
     * Synchronized, so two threads calling first at the same moment can't each create an instance
     * and lose one list.
     */
    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    public ArrayList<TutorialPageData> getTutorialData() {
        return tutorialData;
    }

    public void setTutorialData(ArrayList<TutorialPageData> tutorialData) {
        // Keeps the caller's list itself, so later changes the caller makes to it show through
        // getTutorialData.
        this.tutorialData = tutorialData;
    }

    /** Registers a point of interest marked as favourite with the backend, for this user. */
    public static void registerEngelAndVolkersFavorite(Context context, String pointOfInterestId) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("userId",
                String.valueOf(SharedPreferencesManager.getInstance().getUserId(-1))));
        params.add(new BasicNameValuePair("pointOfInterestId", pointOfInterestId));
        // Form POST with request code 0 and no retries; the callback runs on HttpRequester's
        // worker thread and only logs the status, so a failure doesn't reach the caller.
        new HttpRequester().makeHttpRequest(HttpRequester.METHOD_POST, URLManager.getInstance().getFavorite(), params,
                new HttpCallback() {
                    @Override
                    public void httpRequestCallback(int requestCode, int responseCode, String data) {
                        LogManager.d(LogManager.TAG.NETWORK, "registerEngelAndVolkersFavorite: " + responseCode);
                    }
                }, 0, 0);
    }
}
