/*
 * Checks that ContentDownloader fetches an offline package from StandInServer and saves it as
 * content.json in the app's files, and that a failed download leaves that file untouched. Each
 * download goes through the download helper, which hands a fresh Receiver to the downloader and
 * then waits for its callback while running the main looper.
 */
package com.quadedor.network;

import android.app.Application;
import android.content.ContextWrapper;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

// ContentDownloader needs no Application of its own
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentDownloaderTest {

    /** A context that is its own download callback, as SplashActivity is. */
    static class Receiver extends ContextWrapper implements DownloaderCallback {
        /**
         * Null until downloadCallback runs; download polls it to know that a result has arrived.
         */
        ContentDownloader.Result result;

        Receiver() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void downloadCallback(ContentDownloader.Result result) {
            this.result = result;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    /**
     * Polls up to 200 times, 50 ms apart, so it gives up after about 10 seconds and returns null,
     * which makes the caller's assertEquals fail instead of hanging. Idling the main looper on
     * each pass runs any callback posted to it.
     */
    private static ContentDownloader.Result download(String url) throws InterruptedException {
        Receiver receiver = new Receiver();
        new ContentDownloader(receiver).downloadContent(url);
        for (int i = 0; i < 200 && receiver.result == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return receiver.result;
    }

    @Test
    public void theOfflinePackageBecomesContentJson() throws Exception {
        // The expected bytes and version are read from the server's own content.json, so the test
        // follows whatever data the server serves.
        byte[] content = Files.readAllBytes(new File(StandInServer.DATA, "content.json").toPath());
        String version = new JSONObject(new String(content, "UTF-8")).getString("lastVersion");
        File saved = RuntimeEnvironment.getApplication().getFileStreamPath("content.json");

        assertEquals(ContentDownloader.Result.SUCCESS, download(StandInServer.baseUrl() + "/app/package/sp_mdpi/" + version));
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));

        // a package the server doesn't have leaves the saved one as it was
        assertEquals(ContentDownloader.Result.CONNECTION_ERROR, download(StandInServer.baseUrl() + "/app/package/sp_mdpi/99"));
        // Compared with the same bytes as before, so the CONNECTION_ERROR download must not have
        // overwritten or truncated the saved file.
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
    }
}
