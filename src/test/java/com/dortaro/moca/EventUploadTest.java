package com.dortaro.moca;

import android.app.Application;

import com.dortaro.moca.core.LocalStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventUploadTest extends SdkRig {

    @Test
    public void trackedEventsAreStoredThenUploadedToTheCloud() throws Exception {
        assertTrue(MOCA.shared().getTracker().trackCustom("visit", "poi", "cathedral", 3));
        SdkRig.drainTasks();
        LocalStorage storage = MOCA.shared().getStorageManager().edit();
        // Two events: the session start from the app's startup and the custom one just tracked.
        // drainTasks lets the asynchronous write finish before counting.
        assertEquals(2, storage.countEvents());

        // what SyncService does on ACTION_UPLOAD
        MOCA.shared().getStorageManager().uploadAsync();
        SdkRig.drainTasks();
        assertEquals(0, storage.countEvents());

        Map<String, JSONObject> received = new HashMap<String, JSONObject>();
        JSONArray events = new JSONArray(SdkRig.cloud("/track"));
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            // The /track log can hold events from other instances, so only this instance's events
            // are kept, keyed by type.
            if (MOCA.getInstance().getId().equals(e.optString("instance"))) {
                received.put(e.getString("type"), e);
            }
        }
        assertEquals(2, received.size());
        // Session 1, because the app has started once in this test.
        assertEquals(1, received.get("_start_session").getLong("session"));
        JSONObject custom = received.get("_custom");
        assertEquals("visit", custom.getString("verb"));
        assertEquals("cathedral", custom.getString("item"));
        assertEquals(3, custom.getLong("value"));
        // The custom event carries the app key read from the app's string resources.
        assertEquals(app().getString(com.quadedor.R.string.app_moca_appkey), custom.getString("appKey"));
    }
}
