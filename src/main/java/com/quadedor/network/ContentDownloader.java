/*
 * Fetches the content package on an AsyncTask and reports a Result to the owning context on the UI
 * thread. Bytes are written to content.json.part and reach content.json only by a rename once the
 * stream ends, and the part file is deleted on every path. Non-200 answers and network exceptions
 * give CONNECTION_ERROR. Too little free space, a failed write or a failed rename give
 * SPACE_ERROR.
 */
package com.quadedor.network;

import android.content.Context;
import android.os.AsyncTask;

import com.quadedor.manager.LogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the offline content package into the private file content.json, which
 * ContentParser.parseFile reads. A partial download never replaces the previous package.
 */
public class ContentDownloader {

    public enum Result {
        SUCCESS,
        CONNECTION_ERROR,
        SPACE_ERROR
    }

    public static final String CONTENT_FILE = "content.json";

    private static final int TIMEOUT = 15000;

    private final Context context;
    private final DownloaderCallback callback;

    /** The context is also the callback, e.g. an activity implementing DownloaderCallback. */
    public ContentDownloader(Context context) {
        this.context = context;
        // The cast fails with ClassCastException when the context doesn't implement
        // DownloaderCallback, so construction fails before any download starts.
        this.callback = (DownloaderCallback) context;
    }

    public void downloadContent(final String url) {
        // execute() uses AsyncTask's serial executor, so downloads queue behind other serial
        // tasks; onPostExecute delivers the result on the UI thread.
        new AsyncTask<Void, Void, Result>() {
            @Override
            protected Result doInBackground(Void... nothing) {
                return download(url);
            }

            @Override
            protected void onPostExecute(Result result) {
                callback.downloadCallback(result);
            }
        }.execute();
    }

    private Result download(String url) {
        File target = context.getFileStreamPath(CONTENT_FILE);
        File partial = context.getFileStreamPath(CONTENT_FILE + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Any status but 200, redirects and 204 included, counts as a connection error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogManager.e(LogManager.TAG.NETWORK, "downloadContent " + url + ": " + connection.getResponseCode());
                return Result.CONNECTION_ERROR;
            }
            // getContentLength is -1 when the server sends no length, and -1 always passes this
            // space check; the write loop below then catches a full disk.
            long length = connection.getContentLength();
            if (length > context.getFilesDir().getUsableSpace()) {
                return Result.SPACE_ERROR;
            }
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    try {
                        out.write(buffer, 0, n);
                    } catch (IOException e) {
                        // A failed write is a full disk; the connection did not fail
                        return Result.SPACE_ERROR;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The rename replaces the previous content.json in one step; when it fails the old
            // file is kept and the result is SPACE_ERROR.
            return partial.renameTo(target) ? Result.SUCCESS : Result.SPACE_ERROR;
        } catch (IOException e) {
            LogManager.e(LogManager.TAG.NETWORK, "downloadContent " + url + ": " + e);
            return Result.CONNECTION_ERROR;
        } finally {
            // Runs on every path: it removes a half-written part file, and after a successful
            // rename there is nothing left under that name to delete.
            partial.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
