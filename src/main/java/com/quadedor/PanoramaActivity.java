package com.quadedor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

/**
 * Shows a 360° photo that GalleryImageFragment has saved in the private files dir (extra
 * "imageName", e.g. "360_img.jpg"). The panorama is scaled to the screen height and panned
 * sideways.
 */
public class PanoramaActivity extends Activity {

    /**
     * Closes when the file is missing or cannot be decoded, since decodeFile then returns null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HorizontalScrollView scrollView = new HorizontalScrollView(this);
        scrollView.setHorizontalScrollBarEnabled(false);
        ImageView imageView = new ImageView(this);
        imageView.setAdjustViewBounds(true);
        scrollView.addView(imageView);
        setContentView(scrollView);

        String imageName = getIntent().getStringExtra("imageName");
        Bitmap panorama = BitmapFactory.decodeFile(getFileStreamPath(imageName).getAbsolutePath());
        if (panorama == null) {
            finish();
            return;
        }
        // The width keeps the aspect ratio. A 4000×1000 panorama on a screen 1920 pixels high
        // becomes 7680×1920, wider than the screen, so the scroll view can pan it.
        int height = getResources().getDisplayMetrics().heightPixels;
        imageView.setImageBitmap(Bitmap.createScaledBitmap(panorama,
                panorama.getWidth() * height / panorama.getHeight(), height, true));
    }
}
