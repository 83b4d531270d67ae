/*
 * Shows one named image in a zoomable view, loading it off the main thread while a spinner dialog
 * is up. The image is cached in app-private storage under a file named map plus the image name. An
 * existing file is decoded directly; otherwise the image is first downloaded into that file and
 * then decoded. If the download or decode fails, the partial file is removed and the image is
 * decoded straight from the network without caching.
 */
package com.quadedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import com.quadedor.gestureimage.GestureImageView;
import com.quadedor.network.URLManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

public class ZoomableImageActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zoomable_image);
		
		String imageName = getIntent().getStringExtra("imageName");
		
		GestureImageView gestureImageView = (GestureImageView) findViewById(R.id.gestureImageView);
		gestureImageView.setMinScale(0.1F);
		gestureImageView.setMaxScale(10F);
		gestureImageView.setStrict(false);
		
        new BitmapDecoderTask(gestureImageView, imageName).execute();
	}
	
	private class BitmapDecoderTask extends AsyncTask<Void, Void, Void> {
        /**
         * Held weakly so a pending task does not keep the view, and with it the activity, from
         * being collected. onPostExecute skips the update when the view is gone.
         */
        private final WeakReference<ImageView> imageViewReference;
        private Bitmap bitmap;
        private String imageName;
        private ProgressDialog progressDialog;

        public BitmapDecoderTask(ImageView imageView, String imageName) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.imageName = imageName;
        }

        @Override
        protected void onPreExecute() {
        	progressDialog = new ProgressDialog(ZoomableImageActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
        

        @Override
        protected Void doInBackground(Void... params) {
        	try {
        		File filePath = getFileStreamPath("map" + imageName);
				if (filePath.exists()) {
					bitmap = BitmapFactory.decodeFile(filePath.toString());
				}else {

					String imageUrl = URLManager.getInstance().getImage(this.imageName);

					try {
						URL url = new URL(imageUrl);

						URLConnection connection = url.openConnection();
						// Only the connect step is limited, to 12000 ms (12 seconds).
						connection.setConnectTimeout(12000);
						connection.connect();
						// download the file
						InputStream input = new BufferedInputStream(connection.getInputStream());
						OutputStream output = openFileOutput("map" + this.imageName, Quadedor.getAppContext().MODE_PRIVATE);

						byte data[] = new byte[1024];
						int count;

						// Copies in 1024-byte chunks until read returns -1 at the end of the
						// stream.
						while ((count = input.read(data)) != -1) {
							output.write(data, 0, count);
						}

						output.flush();
						output.close();
						input.close();
						
						File filePath1 = getFileStreamPath("map" + this.imageName);
						if (filePath1.exists()) {
							bitmap = BitmapFactory.decodeFile(filePath1.toString());
						}
					} catch (Exception e) {
						// Deletes any partly written file so a later open does not decode an
						// incomplete cache entry. If the direct network decode below also throws,
						// the outer catch logs it and bitmap stays null.
						File file = getFileStreamPath("map" + this.imageName);
						if (file.exists()) {
							file.delete();
						}
						
						bitmap = BitmapFactory.decodeStream(new URL(imageUrl).openConnection().getInputStream());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
            return null;
        }

        @Override
        protected void onPostExecute(Void value) {
        	// The dialog is dismissed whether or not decoding succeeded. With a null bitmap the
        	// view is simply left without an image.
        	progressDialog.dismiss();
        	if (bitmap != null) {
        		final ImageView imageView = imageViewReference.get();
	            if (imageView != null) {
	                imageView.setImageBitmap(bitmap);
	            }
        	}
        }
    }
}
