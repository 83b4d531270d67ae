/*
 * Checks that a segment synced from the server is accepted or refused against the instance's tags
 * and the logged-in user's properties. The test waits for the sync, then changes one input at a
 * time and re-evaluates.
 */
package com.dortaro.moca;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SegmentEvaluationTest extends SdkRig {

    private static final String SEGMENT = "Culture lovers";

    @Test
    public void syncedSegmentIsEvaluatedAgainstTheInstanceAndUserProfile() throws Exception {
        final MOCAProximityService service = MOCA.getProximityService();
        SdkRig.await("segments", () -> service.existsSegment(SEGMENT));
        MOCAInstance instance = MOCA.getInstance();

        // {"$any": [{"tags.culture": {"$gte": 2}}, {"user.vip": true}]}
        assertFalse(service.acceptSegment(SEGMENT));
        // getSegments lists only the segments the instance currently meets.
        assertEquals(Collections.emptyList(), instance.getSegments());
        instance.addTag("culture", "1");
        assertFalse(service.acceptSegment(SEGMENT));
        // A "+1" value raises the stored 1 to 2, meeting the $gte 2 branch; the plain "1" before
        // it stays below.
        instance.addTag("culture", "+1");
        assertTrue(service.acceptSegment(SEGMENT));
        assertEquals(Collections.singletonList(SEGMENT), instance.getSegments());
        instance.removeTag("culture");
        assertFalse(service.acceptSegment(SEGMENT));

        // With the tag removed, only the user's vip property can satisfy the $any, and logging out
        // drops it again.
        MOCAUser user = instance.login("user-7");
        user.setProperty("vip", true);
        assertTrue(service.acceptSegment(SEGMENT));
        user.logout();
        assertFalse(service.acceptSegment(SEGMENT));
        // A name that was never synced is refused rather than throwing.
        assertFalse(service.acceptSegment("Unknown segment"));
    }
}
