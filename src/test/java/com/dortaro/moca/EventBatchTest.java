package com.dortaro.moca;

import android.app.Application;

import com.dortaro.moca.core.Event;
import com.dortaro.moca.core.LocalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EventBatchTest extends SdkRig {

    /**
     * Draining first stores the tracked events. Draining again applies the upload's outcome before
     * the storage is returned.
     */
    private static LocalStorage upload() throws Exception {
        SdkRig.drainTasks();
        MOCA.shared().getStorageManager().uploadAsync();
        SdkRig.drainTasks();
        return MOCA.shared().getStorageManager().edit();
    }

    @Test
    public void batchesAreCappedAndKeptForRetryOnlyWhenTheCloudMayAcceptThemLater() throws Exception {
        // the app's start sends its session; then nothing listens on port 1: no answer, so the events stay
        assertEquals(0, upload().countEvents());
        SdkRig.restart(app(), "moca.CLOUD_URL", "http://127.0.0.1:1/moca");
        MOCA.shared().getTracker().trackCustom("first");
        MOCA.shared().getTracker().trackCustom("second");
        LocalStorage storage = upload();
        assertEquals(2, storage.countEvents());

        // a batch holds what fits in the byte cap; the events it took are not picked again
        List<Event> batch = storage.selectEvents(storage.sizeEvents() - 1L);
        assertEquals(1, batch.size());
        List<Event> rest = storage.selectEvents(null);
        assertEquals(1, rest.size());
        // Clears the processing flags, so the next upload can pick both events again.
        storage.clearProcessingFlagForEvents(batch);
        storage.clearProcessingFlagForEvents(rest);

        // a client error (404 here) drops the batch
        String received = SdkRig.cloud("/track");
        SdkRig.restart(app(), "moca.CLOUD_URL", StandInServer.baseUrl() + "/moca/v0");
        assertEquals(0, upload().countEvents());
        assertEquals(received, SdkRig.cloud("/track"));
    }
}
