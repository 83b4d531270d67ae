/*
 * Waits for the first proximity sync and checks the loaded places, zones, beacons, segment and
 * experiences, and that the data was cached in shared preferences. It then fetches again and
 * checks that the cloud's not-modified answer leaves the same data in place. The cached JSON's
 * digest links the two steps.
 */
package com.dortaro.moca;

import android.app.Application;

import com.dortaro.moca.proximity.Place;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.utils.AndroidUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ProximitySyncTest extends SdkRig {

    @Test
    public void proximityDataIsSyncedCachedAndKeptWhenNotModified() throws Exception {
        Application app = app();
        final MOCAProximityService service = MOCA.getProximityService();
        // Places are filled by an asynchronous sync, so the test polls until the list is
        // non-empty.
        SdkRig.await("proximity data", () -> !service.getPlaces().isEmpty());

        Place place = (Place) service.getPlaces().get(0);
        assertEquals("place-cathedral", place.getId());
        assertEquals(2, place.getZones().size());
        assertNotNull(place.getGeoFence());
        assertEquals(2, service.getBeacons().size());
        assertTrue(service.existsSegment("Culture lovers"));
        // The data holds four experiences, counted on the manager rather than the service.
        assertEquals(4, MOCA.shared().getProximityManager().getExperiences().size());
        // The synced data is cached as JSON under this preference key; its digest field is
        // compared with the second sync below.
        String cache = AndroidUtils.getSharedStringPreference(app, "MOCA_PROXIMITY_CACHE_DATA_JSON", null);
        assertNotNull(cache);

        // the next sync sends the cached digest; the cloud answers 304 and the same data stays
        final ProximityData[] synced = new ProximityData[1];
        MOCA.performFetchWithCallback(new MOCACallback<ProximityData>() {
            @Override
            public void success(ProximityData data) {
                synced[0] = data;
            }

            @Override
            public void failure(MOCAException error) {
                fail(error.getMessage());
            }
        });
        // The fetch reports through its callback, so the test polls the one-element array.
        SdkRig.await("second sync", () -> synced[0] != null);
        assertEquals(new JSONObject(cache).getString("digest"), synced[0].getDigest());
        // assertSame, not equals: the place object from the first sync is still the one served, so
        // no new data replaced it.
        assertSame(place, service.getPlaces().get(0));
    }
}
