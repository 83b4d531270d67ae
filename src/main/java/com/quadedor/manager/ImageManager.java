/*
 * Loads bitmaps by id or URL from three tiers: a process-wide LruCache shared by all instances,
 * PNG files in an images folder in app storage, and network requests through RequestManager.
 * Callers create an instance with with() and set the id or URL, plus an optional size, target
 * ImageView, listener and save flag. They then call get() to load on the calling thread,
 * getAsync() to decode or download in the background, or check()/checkAsync() to make sure a file
 * exists on disk. The get paths end in setImageView and sendImageCallback, which put a non-null
 * bitmap into the view and report success or error to the listener. Nested AsyncTask classes
 * decode and save files off the main thread.
 */
package com.quadedor.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.quadedor.Quadedor;
import com.quadedor.network.RequestManager;
import com.quadedor.network.URLManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

public class ImageManager {

    /* Static variables and methods */
    private static LruCache<String, Bitmap> cache;
    /**
     * Folder added to the storage root; each file inside it is named after the image id plus
     * PNG_PATH.
     */
    private static final String IMAGE_PATH = "/images";
    private static final String PNG_PATH = ".png";

    /* Variables */
    private Context context;
    /**
     * Optional; when null, results are still cached and get() still returns them.
     */
    @Nullable private ImageManagerListener listener;
    /**
     * Optional target view; it is only set when a non-null bitmap is produced.
     */
    @Nullable private ImageView imageView;

    /**
     * When true, downloaded bitmaps are written to disk; check and checkAsync force it on.
     */
    @NonNull private Boolean shouldSave = false;
    /**
     * Key for both the memory cache and the file name, set by id() or url(); one of them must be
     * called before any load or check.
     */
    @NonNull private String imageId;
    @Nullable private String imageUrl;
    @Nullable private Bitmap bitmap;

    /**
     * Passed unchanged to RequestManager's image requests, together with height; the default is 0.
     */
    private int width = 0;
    private int height = 0;

    /* Constructor and initializers */
    public ImageManager(@NonNull Context context) {
        this.context = context;
        setupCache();
    }

    /**
     * Creates the static cache only when none exists yet, so later instances reuse the one built
     * first.
     */
    private synchronized void setupCache() {
        // Get memory class of this device, exceeding this amount will throw an
        // OutOfMemory exception.
        if (cache == null) {
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The memory class is in megabytes, and multiplying by 1024 gives kilobytes, the same
            // unit sizeOf uses. Example: 64 MB gives 65536 KB, so the cache below holds 8192 KB.
            final int memClass = activityManager.getMemoryClass() * 1024;

            // Use 1/8th of the available memory for this memory cache.
            final int cacheSize = memClass / 8;
            // Entries are weighed in kilobytes, so the limit counts memory rather than bitmaps,
            // and the least recently used entries are evicted once the total passes cacheSize.
            cache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Size in kilobytes, matching cacheSize
                    return value.getByteCount() / 1024;
                }
            };
        }
    }

    /* Public properties/methods for fluent API */
    public static ImageManager with(@NonNull Context context) {
        return new ImageManager(context);
    }

    public ImageManager id(@NonNull String imageId) {
        this.imageId = imageId;
        // The download URL comes from the id through URLManager.getProfileImage.
        this.imageUrl = URLManager.getProfileImage(imageId);
        return this;
    }

    public ImageManager url(@NonNull String imageUrl) {
        // Deriving the id from the URL makes the same URL map to the same cache key and file name.
        this.imageId = getIdByUrl(imageUrl); // Generated from imageUrl
        this.imageUrl = imageUrl;
        return this;
    }

    public ImageManager save(@NonNull Boolean shouldSave) {
        this.shouldSave = shouldSave;
        return this;
    }

    public ImageManager width(int width) {
        this.width = width;
        return this;
    }

    public ImageManager height(int height) {
        this.height = height;
        return this;
    }

    public ImageManager set(@NonNull ImageView imageView) {
        this.imageView = imageView;
        return this;
    }

    public ImageManager setListener(@NonNull ImageManagerListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Does nothing when the file already exists. Otherwise it downloads through downloadImage on
     * the calling thread and saves the result, without touching the view or the listener.
     */
    public void checkAsync() {
        // Check if is downloaded, but never get it
        // If not downloaded, download and save it
        if (!isImageDownloaded(imageId)) {
            shouldSave = true; // Force save
            downloadImage(imageUrl, imageId);
        }
    }

    /**
     * Same check as checkAsync, but the download goes through downloadImageAsync, whose completion
     * also sets the view and notifies the listener if they were given.
     */
    public void check() {
        if (!isImageDownloaded(imageId)) {
            shouldSave = true; // Force save
            downloadImageAsync(imageUrl, imageId);
        }
    }

    /* Public getters (decoding, get and get async) */
    public Bitmap get() {
        // Carga una imagen de cache/decodifica una imagen local/descarga una imagen si es necesario
        // si devolvemos algun BMP, lo cacheamos, inmediatamente despues lo metemos en el IV si lo tenemos
        // si el listener existe, lo avisamos con el bmp
        if (isImageCached(imageId)) {
            bitmap = cache.get(imageId);
        } else if (isImageDownloaded(imageId)) {
            // Decodes the saved PNG on the calling thread.
            bitmap = ImageDecoder.decodeBitmap(getFileFromImageId(imageId));
        } else {
            // Falls back to the network; the result is written to disk only when shouldSave is
            // true.
            bitmap = downloadImage(imageUrl, imageId);
        }

        if (bitmap != null) {
            // Putting back an already cached bitmap only refreshes its place in the LRU order.
            cache.put(imageId, bitmap);
        }

        // A null bitmap leaves the view unchanged and reaches the listener as onImageError.
        setImageView(bitmap);
        sendImageCallback(bitmap);

        return bitmap;
    }

    public void getAsync() {
        // Carga una imagen de cache/decodifica una imagen local/descarga una imagen si es necesario
        // si devolvemos algun BMP, lo cacheamos, inmediatamente despues lo metemos en el IV si lo tenemos
        // si el listener existe, lo avisamos con el bmp

        if (isImageCached(imageId)) {

            // A cache hit is answered at once on the calling thread.
            bitmap = cache.get(imageId);
            setImageView(bitmap);
            sendImageCallback(bitmap);

        } else if (isImageDownloaded(imageId)) {

            // Decoding runs in the background; the view and listener are updated from
            // onPostExecute on the main thread.
            decodeImageAsync(imageId);

        } else {

            downloadImageAsync(imageUrl, imageId);
        }
    }

    /* Image view and listener */
    private void setImageView(@Nullable Bitmap bitmap) {
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Each call tells the listener exactly one thing: onImage for a non-null bitmap, onImageError
     * otherwise.
     */
    private void sendImageCallback(Bitmap bitmap) {
        if (listener != null && bitmap != null) {
            listener.onImage(bitmap);
        } else if (listener != null) {
            listener.onImageError();
        }
    }

    private void sendImageErrorCallback() {
        if (listener != null) {
            listener.onImageError();
        }
    }

    public interface ImageManagerListener {
        void onImage(Bitmap bitmap);
        void onImageError();
    }

    /* Usados para el check */
    private boolean isImageCached(String imageId) {
        // The lookup counts as a use, so checking also moves the entry to most recently used.
        return cache.get(imageId) != null;
    }

    private boolean isImageDownloaded(String imageId) {
        File file = getFileFromImageId(imageId);
        // Returns false when the storage path could not be built.
        return file != null && file.isFile() && file.exists();
    }

    /* Usados para el decode */
    @Nullable
    private File getFileFromImageId(String imageId) {
        File file = null;
        try {
            File path;
            // App-specific external storage when mounted, internal storage otherwise
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && context.getExternalFilesDir(null) != null) {
                path = new File(context.getExternalFilesDir(null).getAbsolutePath() + IMAGE_PATH);
            } else {
                // Internal directories: not available to the media scanner
                path = new File(context.getFilesDir().getAbsolutePath() + IMAGE_PATH);
            }

            if (!path.exists()) {
                // Creates the images folder on first use so files can be written into it.
                path.mkdirs();
            }

            // Example: imageId abc gives the file abc.png inside the images folder of the chosen
            // storage root.
            file = new File(path, imageId + PNG_PATH);

        } catch (NullPointerException ex) {
        }
        // Null if building the path threw a NullPointerException.
        return file;
    }

    /* Usados para el download */
    @Nullable
    private Bitmap downloadImage(String imageUrl, String imageId) {
        Bitmap bitmap;
        try {
            // Takes the bitmap from the result field of RequestManager's synchronous request,
            // passing the requested width and height.
            bitmap = (Bitmap) RequestManager.getInstance().sendImageRequestSync(imageUrl, width, height).result;
            if (shouldSave && bitmap != null) {
                // Only save if exists
                ImageSaver.saveImage(getFileFromImageId(imageId), bitmap);
            }
        } catch (NullPointerException | IOException exception) {
            exception.printStackTrace();
            // A NullPointerException or IOException, including one from the save step, makes the
            // whole call return null even if the bitmap had arrived.
            bitmap = null;
        }
        return bitmap;
    }

    public void downloadImageAsync(String imageUrl, final String imageId) {
        // Download and add to cache
        // If shouldSaved = true, save it & set in image view & sendImageCallback
        // If shouldSaved = false, set in image view & sendImageCallback

        Response.Listener<Bitmap> downloadListener = new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(final Bitmap bitmap) {
                // Caching before the save lets a get() for the same id find the bitmap while the
                // file is still being written.
                cache.put(imageId, bitmap); // Añadimos a la cache antes de guardar
                if (shouldSave) {
                    ImageSaver.ImageSaveListener saveListener = new ImageSaver.ImageSaveListener() {
                        @Override
                        public void onImageSavedListener() {
                            // With saving on, the view and listener are only updated after the
                            // file has been written.
                            setImageView(bitmap);
                            sendImageCallback(bitmap);
                        }

                        @Override
                        public void onImageSavedErrorListener() {
                            // A failed save reports an error even though the bitmap is already in
                            // the cache.
                            sendImageErrorCallback();
                        }
                    };

                    // SERIAL_EXECUTOR runs these saves and decodes one at a time, in the order
                    // they were submitted.
                    new ImageSaver(getFileFromImageId(imageId), bitmap, saveListener).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

                } else {
                    setImageView(bitmap);
                    sendImageCallback(bitmap);
                }
            }
        };

        Response.ErrorListener downloadErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sendImageErrorCallback();
            }
        };

        RequestManager.getInstance().sendImageRequestAsync(imageUrl, width, height, downloadListener, downloadErrorListener);
    }

    /* Usados para el decodeAsync */
    private void decodeImageAsync(final String imageId) {
        ImageDecoder.ImageDecodeListener decodeListener = new ImageDecoder.ImageDecodeListener() {
            @Override
            public void onImageDecodedListener(Bitmap bitmap) {
                // A file that cannot be decoded yields null, which is not cached and reaches the
                // listener as onImageError.
                if (bitmap != null) {
                    cache.put(imageId, bitmap);
                }
                setImageView(bitmap);
                sendImageCallback(bitmap);
            }

            @Override
            public void onImageDecodedErrorListener() {
                sendImageErrorCallback();
            }
        };
        new ImageDecoder(getFileFromImageId(imageId), decodeListener).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /* Otros metodos */
    public static String getIdByUrl(String imageUrl) {
        // The id is EncodeManager.md5 of the URL and serves as both the cache key and the file
        // name.
        return EncodeManager.md5(imageUrl);
    }

    /* AsyncTask para acceder a lo referente a IO y Bmp de forma asyncrona */
    public static class ImageDecoder extends AsyncTask<Void, Void, Void> {
        private File imageFile;
        private Bitmap bitmap;
        private ImageDecodeListener listener;

        public ImageDecoder(@NonNull File imageFile, @NonNull ImageDecodeListener listener) {
            this.imageFile = imageFile;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs on the AsyncTask's background thread, so decoding large files does not
                // block the caller.
                bitmap = decodeBitmap(imageFile);
            } catch (NullPointerException ex) {
                listener.onImageDecodedErrorListener();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after doInBackground and passes whatever was decoded,
            // possibly null.
            listener.onImageDecodedListener(bitmap);
        }

        private interface ImageDecodeListener {
            void onImageDecodedListener(Bitmap bitmap);
            void onImageDecodedErrorListener();
        }

        public static Bitmap decodeBitmap(File imageFile) {
            Bitmap decodedBitmap;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // decodeFile returns null when the file is missing or is not an image, and default
            // options decode the image at full size.
            decodedBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            return decodedBitmap;
        }
    }

    public static class ImageSaver extends AsyncTask<Void, Void, Void> {
        @NonNull File imageFile;
        @NonNull Bitmap imageBitmap;
        @NonNull ImageSaveListener listener;

        public ImageSaver(@NonNull File imageFile, @NonNull Bitmap imageBitmap, @NonNull ImageSaveListener listener) {
            this.imageFile = imageFile;
            this.imageBitmap = imageBitmap;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                saveImage(imageFile, imageBitmap);
            } catch (IOException e) {
                e.printStackTrace();
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the
                // listener hears only about the failure.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // Runs on the main thread after a failed save.
            listener.onImageSavedErrorListener();
        }

        @Override
        protected void onPostExecute(Void result) {
            listener.onImageSavedListener();
        }

        public static void saveImage(File imageFile, Bitmap imageBitmap) throws IOException {
            FileOutputStream out = new FileOutputStream(imageFile);
            // PNG is lossless, so the saved file keeps the bitmap's pixels exactly.
            imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        }

        public interface ImageSaveListener {
            void onImageSavedListener();
            void onImageSavedErrorListener();
        }

    }

    /**
     * Loads an image by file name from the app's private files folder. If the file exists it is
     * decoded; otherwise the image is downloaded from URLManager.getImage into that file and
     * decoded. If that fails, the partial file is deleted and the image is decoded straight from a
     * new connection without saving.
     */
    @Deprecated
    public static class BitmapDecoderTask extends AsyncTask<String, Void, Void> {

        /**
         * The weak reference keeps a finished task from holding on to a discarded view;
         * onPostExecute skips the view if it has been collected.
         */
        private final WeakReference<ImageView> imageViewReference;
        private final Context context;
        private Bitmap bitmap;

        public BitmapDecoderTask(ImageView imageView, Context context) {
            imageViewReference = new WeakReference<>(imageView);
            this.context = context;
        }

        @Override
        protected Void doInBackground(String... params) {

            try {

                File filePath = Quadedor.getAppContext().getFileStreamPath(params[0]);
                if (filePath.exists()) {

                    bitmap = BitmapFactory.decodeFile(filePath.toString());

                } else {

                    String imagePath = URLManager.getInstance().getImage(context, params[0]);
                    try {

                        URL url = new URL(imagePath);
                        URLConnection connection = url.openConnection();
                        // Stops trying to connect after 12 seconds, which sends control to the
                        // fallback below.
                        connection.setConnectTimeout(12000);
                        connection.connect();

                        // download the file
                        InputStream input = new BufferedInputStream(connection.getInputStream());
                        OutputStream output = Quadedor.getAppContext().openFileOutput(params[0], Context.MODE_PRIVATE);

                        // Copies the response in 1 KB chunks until read returns -1 at the end of
                        // the stream.
                        byte[] data = new byte[1024];

                        int count;
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                        }

                        output.flush();

                        output.close();
                        input.close();

                        File filePath2 = Quadedor.getAppContext().getFileStreamPath(params[0]);
                        if (filePath2.exists()) {
                            bitmap = BitmapFactory.decodeFile(filePath2.toString());
                        }

                    } catch (Exception e) {

                        File filePath3 = Quadedor.getAppContext().getFileStreamPath(params[0]);
                        if (filePath3.exists()) {
                            // Deletes a partly written file so the exists() check above does not
                            // decode it on a later run.
                            filePath3.delete();
                        }

                        URL url = new URL(imagePath);
                        URLConnection connection = url.openConnection();
                        InputStream input = connection.getInputStream();
                        bitmap = BitmapFactory.decodeStream(input);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
