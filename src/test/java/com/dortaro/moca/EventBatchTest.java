package com.dortaro.moca;

import android.app.Application;

import com.dortaro.moca.core.Event;
import com.dortaro.moca.core.LocalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventBatchTest {

    private static LocalStorage upload() throws Exception {
        SdkRig.drainTasks();
        MOCA.shared().getStorageManager().uploadAsync();
        SdkRig.drainTasks();
        return MOCA.shared().getStorageManager().edit();
    }

    @Test
    public void batchesAreCappedAndKeptForRetryOnlyWhenTheCloudMayAcceptThemLater() throws Exception {
        // nothing listens on port 1: no answer, so the events stay for the next try
        SdkRig.start("moca.CLOUD_URL", "http://127.0.0.1:1/moca");
        MOCA.shared().getTracker().trackCustom("first");
        MOCA.shared().getTracker().trackCustom("second");
        LocalStorage storage = upload();
        assertEquals(3, storage.countEvents());

        // a batch holds what fits in the byte cap; the events it took are not picked again
        List<Event> batch = storage.selectEvents(storage.sizeEvents() - 1L);
        assertEquals(2, batch.size());
        List<Event> rest = storage.selectEvents(null);
        assertEquals(1, rest.size());
        storage.clearProcessingFlagForEvents(batch);
        storage.clearProcessingFlagForEvents(rest);

        // a client error (404 here) drops the batch
        String iid = MOCA.getInstance().getId();
        SdkRig.start("moca.CLOUD_URL", StandInServer.baseUrl() + "/moca/v0");
        assertEquals(0, upload().countEvents());
        assertFalse(SdkRig.cloud("/track").contains(iid));
    }
}
