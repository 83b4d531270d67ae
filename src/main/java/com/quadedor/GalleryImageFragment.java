/*
 * Shows one gallery image of a point of interest inside a support Fragment, with an optional QR
 * voucher and a button for a 360° panorama. newInstance packs the values into the argument bundle,
 * and onCreateView reads them back, inflates the layout, wires the click handling and starts
 * BitmapDecoderTask. BitmapDecoderTask loads the image from app-private storage, or downloads a
 * size chosen by screen density and caches it there. Its result goes into the shared bitmap field
 * on a background thread, is applied in onPostExecute, and is recycled in onDestroyView. The
 * activity field is set in onAttach and cleared in onDetach, and the listeners and both background
 * tasks read it.
 */
package com.quadedor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quadedor.database.CityContentManager;
import com.quadedor.fragment.TabletNavigationFragment;
import com.quadedor.manager.QRManager;
import com.quadedor.network.URLManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

public class GalleryImageFragment extends Fragment {

    private String pointOfInterestId;
    private String imageName;
    private Bitmap bitmap;
    public Activity activity;
    private ImageView imageView, imageViewVoucher;
    private RelativeLayout mainLayout;
    private int position;
    private boolean clickable = false;
    private boolean coupon = false;

    /**
     * The values go into the argument bundle rather than fields because the framework keeps
     * fragment arguments when it re-creates the fragment; onCreateView reads them back under the
     * same keys.
     */
    public static GalleryImageFragment newInstance(String pointOfInterestId, String imageName, int position, boolean clickable, boolean coupon) {
        GalleryImageFragment mGalleryImageFragment = new GalleryImageFragment();
        Bundle args = new Bundle(3);
        args.putString("pointOfInterestId", pointOfInterestId);
        args.putString("imageName", imageName);
        args.putInt("position", position);
        args.putBoolean("clickable", clickable);
        args.putBoolean("coupon", coupon);
        mGalleryImageFragment.setArguments(args);
        return mGalleryImageFragment;
    }

    /**
     * The framework re-creates fragments through this public no-argument constructor, so all
     * per-instance state must come from the arguments.
     */
    public GalleryImageFragment(){
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            this.activity = activity;
        } catch (ClassCastException e) {
            Log.e("Fragment Activity", "El Activity debe implementar la interfaz FragmentIterationListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here on the field is null, which ImageSaver's failure path checks before touching
        // storage.
        activity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without arguments the fields keep their defaults: clickable and coupon are false and
        // position is 0.
        Bundle args = getArguments();
        if (args != null) {
            pointOfInterestId = args.getString("pointOfInterestId");
            imageName = args.getString("imageName");
            position = args.getInt("position");
            clickable = args.getBoolean("clickable");
            coupon = args.getBoolean("coupon");
        }

        mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_gallery_image, container, false);

        if(mainLayout != null){
            imageView = (ImageView) mainLayout.findViewById(R.id.imageView);
            imageViewVoucher = (ImageView) mainLayout.findViewById(R.id.imageViewVoucher);

            // An image named "noPhoto" gets no click listener, so tapping the placeholder does
            // nothing.
            if(!imageName.equals("noPhoto")){
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Inside MainActivity, a zoomable image opens ZoomableImageActivity.
                        // Otherwise a tablet navigation fragment opens TabletGalleryActivity, and
                        // any other non-null navigation fragment opens GalleryActivity; both get
                        // the point id and position with request code 0. With no navigation
                        // fragment the tap does nothing. In any other activity, a clickable image
                        // acts as the back button.
                        if(activity instanceof MainActivity) {
                            if (CityContentManager.isImageZoomable(imageName, activity)) {
                                Intent i = new Intent(activity, ZoomableImageActivity.class);
                                i.putExtra("imageName", imageName);
                                activity.startActivity(i);
                            } else if (((MainActivity) activity).navigationFragment instanceof TabletNavigationFragment) {
                                Intent i = new Intent(activity, TabletGalleryActivity.class);
                                i.putExtra("pointOfInterestId", pointOfInterestId);
                                i.putExtra("position", position);
                                activity.startActivityForResult(i, 0);
                            }else if (((MainActivity) activity).navigationFragment != null) {

                                Intent i = new Intent(activity, GalleryActivity.class);
                                i.putExtra("pointOfInterestId", pointOfInterestId);
                                i.putExtra("position", position);
                                activity.startActivityForResult(i, 0);
                            }
                        } else {
                            if (clickable) {
                                activity.onBackPressed();
                            }
                        }
                    }
                });
            }

            // A non-clickable view on a screen whose screen_size resource is not "normal" shows
            // the placeholder drawable, with one pixel of right padding, until BitmapDecoderTask
            // sets the real bitmap.
            if(!clickable && !getResources().getString(R.string.screen_size).equals("normal")) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.point_of_interest_gallery_placeholder));
                imageView.setPadding(0, 0, 1, 0);
            }

            // The voucher QR code is built from the app id, the point of interest id and the
            // device UUID.
            if(coupon) {
                imageViewVoucher.setVisibility(View.VISIBLE);
                imageViewVoucher.setImageBitmap(QRManager.encodeQR(Quadedor.getAppId(), pointOfInterestId, Quadedor.getUUID()));
            }

            new BitmapDecoderTask(imageView).execute();

            // The panorama is stored in app-private files under "360_" plus the image name,
            // separate from the flat image file.
            if(CityContentManager.isImage360(imageName, activity)){
                File path = activity.getFileStreamPath("360_" + imageName);
                File file = new File(path.getPath());
                if(file.exists()){
                    ImageButton imageButton360 = (ImageButton)mainLayout.findViewById(R.id.imageButton360);
                    imageButton360.setVisibility(View.VISIBLE);
                    imageButton360.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(activity, PanoramaActivity.class);
                            i.putExtra("imageName", "360_" + imageName);
                            startActivity(i);
                        }
                    });
                } else{
                    // The download is written under the same "360_" name, so the next time this
                    // view is created the exists() branch is taken and nothing is downloaded.
                    String url360 = URLManager.getInstance().getPointImage(imageName);
                    new ImageSaver().execute(url360, "360_" + imageName);
                }
            }
        }
        return mainLayout;
    }

    /**
     * params[0] is the URL and params[1] is the private file name. The body is copied in 1024-byte
     * chunks with a 12 second connect timeout. On any exception the file is deleted, so a partial
     * file is never taken for a finished panorama.
     */
    private class ImageSaver extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String ... params) {
            try {
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(12000);
                connection.connect();
                InputStream input = new BufferedInputStream(connection.getInputStream());
                OutputStream output = activity.openFileOutput(params[1], Context.MODE_PRIVATE);

                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                // The field is copied to a local because onDetach on the main thread can null it
                // while this background thread runs.
                Activity current = activity;
                if (current == null) {
                    return null;
                }
                File path = current.getFileStreamPath(params[1]);
                if(path.exists()){
                    path.delete();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // This runs on the UI thread once doInBackground returns, whether the download
            // succeeded or its file was deleted, and it finds the button through the mainLayout
            // inflated in onCreateView.
            ImageButton imageButton360 = (ImageButton)mainLayout.findViewById(R.id.imageButton360);
            imageButton360.setVisibility(View.VISIBLE);
            imageButton360.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(activity, PanoramaActivity.class);
                    i.putExtra("imageName", "360_" + imageName);
                    startActivity(i);
                }
            });
        }
    }

    /**
     * The cached file is tried first, then a download that is cached, then a direct uncached
     * decode from the network. Whatever succeeds lands in the fragment's bitmap field.
     */
    class BitmapDecoderTask extends AsyncTask<Void, Void, Void> {

        /**
         * The task holds the view only weakly, so a destroyed view can be collected while the
         * download is still running.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapDecoderTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The cached file has the bare image name, which the download below also writes
                // to.
                File path = activity.getFileStreamPath(imageName);
                if(path.exists()){
                    bitmap = BitmapFactory.decodeFile(path.toString());
                } else {
                    // Density picks the requested size. For example, 1.0 gives "420x234", 1.5 and
                    // 1.75 give "561x313", and 2.0 or 3.0 give "625x349".
                    float density = getResources().getDisplayMetrics().density;
                    String imageSize;
                    if(density < 1.5)   imageSize = "420x234";
                    else if(density >= 1.5 && density < 2) imageSize = "561x313";
                    else imageSize = "625x349";
                    String url = URLManager.getInstance().getImage2(imageSize, imageName);
                    try {
                        URL _url = new URL(url);
                        URLConnection connection = _url.openConnection();
                        connection.setConnectTimeout(12000);
                        connection.connect();
                        InputStream input = new BufferedInputStream(connection.getInputStream());
                        OutputStream output = activity.openFileOutput(imageName, Context.MODE_PRIVATE);

                        byte data[] = new byte[1024];
                        int count;
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                        }
                        output.flush();
                        output.close();
                        input.close();

                        // The file is decoded only after the streams are closed, so the whole body
                        // is on disk first.
                        path = activity.getFileStreamPath(imageName);
                        if(path.exists()){
                            bitmap = BitmapFactory.decodeFile(path.toString());
                        }
                    } catch (Exception e) {
                        // On a failed download the partial file is removed and the image is
                        // decoded straight from a fresh connection without caching. If that also
                        // throws, the outer catch prints the stack trace and bitmap stays as it
                        // was.
                        path = activity.getFileStreamPath(imageName);
                        if(path.exists()){
                            path.delete();
                        }
                        InputStream in = new URL(url).openConnection().getInputStream();
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // When no bitmap was produced, the view keeps whatever it showed before, such as the
            // placeholder.
            if (bitmap != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    // Clickable views show the whole image letterboxed with FIT_CENTER; others
                    // fill the view with CENTER_CROP and crop the overflow.
                    if(clickable)   imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    else    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        try{
            // The view's reference is cleared before the bitmap is recycled, so the ImageView
            // never draws a recycled bitmap.
            imageView.setImageBitmap(null);
            imageView = null;
            if(bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
        // A garbage collection is requested after the bitmap and view references are dropped; the
        // runtime treats this only as a hint.
        System.gc();
    }
}
