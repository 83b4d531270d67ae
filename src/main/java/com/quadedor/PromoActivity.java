/*
 * Shows a full-screen promotion for one point of interest. It looks up the point by the id passed
 * in the launching intent, fills in the title and text, and sizes a header image to a fixed aspect
 * ratio. The image loads on a background task that reads the imageName field set in onCreate: it
 * is decoded from the app's private file storage when already cached, otherwise downloaded at a
 * density-dependent size, saved, then decoded. After layout, content shorter than the scroll view
 * is centered vertically, and 400 ms after creation the scroll view plays a three-step pop-in
 * scale. Tapping the content or the back area closes it with a fade, and resuming more than five
 * hours after the first resume finishes the activity.
 */
package com.quadedor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quadedor.data.PointOfInterest;
import com.quadedor.database.CityContentManager;
import com.quadedor.manager.StyleManager;
import com.quadedor.network.URLManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

public class PromoActivity extends Activity
{
    private ScrollView scrollView;
    /**
     * Serves both as the cache file name in private storage and as part of the download URL, so it
     * must be set before the decoder task starts.
     */
    private String imageName;
    /**
     * Epoch milliseconds of the first onResume; zero means the activity has not resumed yet.
     */
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo);
        overridePendingTransition(R.anim.animation_fade_in, R.anim.animation_fade_in_place_holder);

        String pointOfInterestId = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            pointOfInterestId = bundle.getString("pointOfInterestId");
        }

        PointOfInterest pointOfInterest = CityContentManager.getPointOfInterestById(pointOfInterestId, this);
        // Read here, before the decoder task is started below, because doInBackground reads this
        // field.
        imageName = pointOfInterest.getPromoImage();

        scrollView = (ScrollView)findViewById(R.id.scrollView);
        ImageView photoImageView = (ImageView)findViewById(R.id.imageViewPhoto);
        TextView titleTextView = (TextView)findViewById(R.id.textViewTitle);
        TextView textTextView = (TextView)findViewById(R.id.textViewText);
        RelativeLayout relativeLayoutBack = (RelativeLayout)findViewById(R.id.relativeLayoutBack);

        // The scroll view's first child is the content layout, so a tap anywhere on the content
        // goes back, the same as the back area.
        scrollView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        // Set image view height
        int imageViewHeight = (getResources().getDisplayMetrics().widthPixels * 349) / 625; // 625x349

        // For a 1080-pixel-wide screen the height is 1080*349/625 = 603 pixels after integer
        // division. Multiplying before dividing keeps that precision. If the view has no layout
        // params, its height is left as laid out.
        ViewGroup.LayoutParams photoImageViewLayoutParams = photoImageView.getLayoutParams();
        if (photoImageViewLayoutParams != null)
        {
            photoImageViewLayoutParams.height = imageViewHeight;
            photoImageView.setLayoutParams(photoImageViewLayoutParams);
        }

        // Started after the height is fixed; the bitmap is applied later on the UI thread,
        // whenever decoding finishes.
        new BitmapDecoderTask(photoImageView).execute();

        // Give the layout time to finish before reading heights
        photoImageView.post(new Runnable()
        {
            public void run() {

                // Fix margin if content is smaller than scroll view
                LinearLayout linearLayout = (LinearLayout)scrollView.getChildAt(0);
                if (linearLayout != null)
                {
                if (linearLayout.getHeight() < scrollView.getHeight())
                {
                    // Half the free space goes above the content to center it, e.g. a 1000-pixel
                    // scroll view with 600 pixels of content gives a top margin of 200.
                    int topMargin = (scrollView.getHeight()-linearLayout.getHeight())/2;

                    // ScrollView is a FrameLayout, so its child carries FrameLayout.LayoutParams
                    // and this cast holds.
                    FrameLayout.LayoutParams linearLayoutParams = (FrameLayout.LayoutParams)linearLayout.getLayoutParams();
                    if(linearLayoutParams != null)
                    {
                        linearLayoutParams.topMargin = topMargin;
                        linearLayout.setLayoutParams(linearLayoutParams);
                    }
                }
                }
            }
        });

        // Set title
        StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, titleTextView);
        titleTextView.setText(pointOfInterest.getPromoTitle());

        // Set text
        StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, textTextView);
        textTextView.setText(pointOfInterest.getPromoText());

        relativeLayoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // Chains three scale steps through onAnimationEnd, each scaling about the view's center: 0
        // to 1.05 over 150 ms, 1.05 to 0.95 over 100 ms, then 0.95 to 1 over 100 ms. That is 350
        // ms of motion after the 400 ms delay.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                ScaleAnimation animScale = new ScaleAnimation(0f, 1.05f, 0f, 1.05f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                // Fill-after keeps the end scale between steps, so the view does not snap back to
                // full size before the next animation begins.
                animScale.setFillAfter(true);
                animScale.setDuration(150);
                animScale.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        ScaleAnimation animScale = new ScaleAnimation(1.05f, 0.95f, 1.05f, 0.95f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                        animScale.setFillAfter(true);
                        animScale.setDuration(100);
                        animScale.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                ScaleAnimation animScale = new ScaleAnimation(0.95f, 1f, 0.95f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                                animScale.setFillAfter(true);
                                animScale.setDuration(100);
                                scrollView.startAnimation(animScale);

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {}
                        });
                        scrollView.startAnimation(animScale);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });

                scrollView.startAnimation(animScale);
            }
        }, 400);

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // startTime is never reset, so the limit counts from the first resume, not the latest one.
        if (startTime == 0)
        {
            startTime = Calendar.getInstance().getTimeInMillis();
        }
        else
        {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // 5 * 3600000 = 18,000,000 ms, i.e. five hours; a resume within that window keeps the
            // activity open.
            if (currentTime - startTime > 5 * 3600000)
                finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Mirrors the fade pair used on entry in onCreate, this time for the exit.
        overridePendingTransition(R.anim.animation_fade_out_place_holder, R.anim.animation_fade_out);
    }

    // Load image
    private class BitmapDecoderTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Written in doInBackground on the worker thread and read in onPostExecute on the UI
         * thread; it stays null when every load path fails.
         */
        private Bitmap bitmap;
        /**
         * A weak reference lets the image view be collected if the activity goes away before the
         * task finishes.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapDecoderTask(ImageView imageView)
        {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // Try to open file, if file exists - decode it,
                // if not, load file from internet and save it
                File file = getFileStreamPath(imageName);
                // A cached file is decoded straight from disk with no network access. Because the
                // cache is keyed by imageName only, the size picked at first download is reused
                // even if the density later differs.
                if (file.exists())
                {
                    bitmap = BitmapFactory.decodeFile(file.toString());
                }
                else
                {
                    // Create url depends on screen density
                    float density = getResources().getDisplayMetrics().density;
                    String imageSize = "";
                    // Density below 1.5 picks 420x234, 1.5 up to but not including 2.0 picks
                    // 561x313, and 2.0 or more picks 625x349. For example, density 2.0 gives
                    // 625x349, the same ratio as the view height.
                    if(density < 1.5f)
                        imageSize = "420x234";
                    else if(density >= 1.5f && density < 2.0f)
                        imageSize = "561x313";
                    else
                        imageSize = "625x349";

                    String urlString = URLManager.getInstance().getImage2(imageSize, imageName);

                    try
                    {
                        // If downloading image from internet was ok - save it to file
                        URL url = new URL(urlString);
                        URLConnection connection = url.openConnection();
                        // Only a 12-second connect timeout is set here; reads use the connection's
                        // default.
                        connection.setConnectTimeout(12000);
                        connection.connect();

                        InputStream in = new BufferedInputStream(connection.getInputStream());
                        OutputStream out = openFileOutput(imageName, MODE_PRIVATE);

                        byte data[] = new byte[1024];
                        int count;
                        // Copies in 1 KB chunks until read returns -1 at the end of the stream,
                        // writing only the count bytes actually read.
                        while ((count = in.read(data)) != -1)
                        {
                            out.write(data, 0, count);
                        }

                        out.flush();
                        out.close();
                        in.close();

                        // After saving open saved image again
                        file = getFileStreamPath(imageName);
                        // Decodes from the saved file, so later launches take the cached branch
                        // above.
                        if (file.exists())
                        {
                            bitmap = BitmapFactory.decodeFile(file.toString());
                        }
                    }
                    catch (Exception e)
                    {
                        // If downloading image to file was failed - get and decode image from streams
                        file = getFileStreamPath(imageName);
                        // Deletes a partly written file so a later launch does not treat it as
                        // cached. Decoding then retries straight from a fresh connection; if that
                        // also throws, the outer catch leaves bitmap null.
                        if(file.exists())
                        {
                            file.delete();
                        }

                        bitmap = BitmapFactory.decodeStream(new URL(urlString).openConnection().getInputStream());
                    }

                }
            }
            catch (Exception e)
            {
                // Any failure leaves bitmap null; onPostExecute then changes nothing and the image
                // view stays empty.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            if (bitmap != null)
            {
                // The view may already have been collected, in which case the result is dropped.
                ImageView imageView = imageViewReference.get();
                if (imageView != null)
                {
                    // Center-crop fills the fixed-height view and trims whatever overflows the
                    // 625x349 frame.
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
