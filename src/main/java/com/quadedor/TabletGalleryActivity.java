/*
 * Full-screen gallery of one point of interest's images, paged with a ViewPager and marked by a
 * row of dots. onCreate reads the point id and start page from the intent and loads the image
 * names and point data. It then creates PagerAdapter, which attaches itself to the pager, and
 * starts PagerHeightSetterTask to size the pager. Page changes update currentPosition and the
 * dots, and going back returns that position and the point id as the activity result. The activity
 * finishes itself when resumed more than five hours after its first resume.
 */
package com.quadedor;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadedor.data.PointOfInterest;
import com.quadedor.database.CityContentManager;
import com.quadedor.fragment.YouTubeFragment;
import com.quadedor.manager.StyleManager;

import java.util.ArrayList;
import java.util.Calendar;

public class TabletGalleryActivity extends FragmentActivity {

	private ViewPager viewPager;
	/**
	 * Current page: it starts from the "position" extra (0 by default), is updated on each page
	 * change and is returned by onBackPressed.
	 */
	private int currentPosition;
	private ArrayList<String> imagesNames;
	private LinearLayout dotsLayout;
	private PointOfInterest pointOfInterest;
	/**
	 * Time of the first onResume in milliseconds, 0 until then.
	 */
	private long startTime;
	private String pointOfInterestId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		overridePendingTransition(R.anim.animation_fade_in,
				R.anim.animation_fade_in_place_holder);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		// Stays empty when the intent has no extras.
		pointOfInterestId = "";
		// Se recibe el id del punto de interés y la posición inicial por
		// medio de los extras
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pointOfInterestId = extras.getString("pointOfInterestId");
			currentPosition = extras.getInt("position", 0);
		}

		// Set content to gallery.
		imagesNames = CityContentManager.getImagesByPointOfInterestId(
				pointOfInterestId, this);

		ImageView backgroundImageView = (ImageView) findViewById(R.id.imageViewBackground);
		TextView pointOfInterestNameTextView = (TextView) findViewById(R.id.textViewText);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		dotsLayout = (LinearLayout) findViewById(R.id.linearLayoutDots);

		backgroundImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		StyleManager.getInstance().setFont(
				StyleManager.TypefacesType.REGULAR,
				pointOfInterestNameTextView);
		pointOfInterestNameTextView.setText(CityContentManager
				.getPointOfInterestNameById(pointOfInterestId, this)
				.toUpperCase());

		pointOfInterest = CityContentManager.getPointOfInterestById(
				pointOfInterestId, this);

		// The adapter and the height task are set up only when there are images; the adapter reads
		// the loaded point's coupon and video flags.
		if (imagesNames.size() > 0) {
			new PagerAdapter(viewPager, pointOfInterest.isCoupon());
			new PagerHeightSetterTask().execute();
		}
		fillDotsLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (startTime == 0)
			startTime = Calendar.getInstance().getTimeInMillis();
		else {
			// 5 * 60 * 60 * 1000 = 18,000,000 ms, that is, five hours after the first resume.
			long minutesToFinish = 5 * 60 * 60 * 1000;
			if (Calendar.getInstance().getTimeInMillis() - startTime > minutesToFinish)
				finish();
		}
	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent();
		i.putExtra("position", currentPosition);
		// The id is sent back as an int, so pointOfInterestId has to be numeric text.
		i.putExtra("pointOfInterestId", Integer.parseInt(pointOfInterestId));
		setResult(RESULT_OK, i);

		super.onBackPressed();
		overridePendingTransition(R.anim.animation_fade_in_place_holder,
				R.anim.animation_fade_out);
	}

	private class PagerAdapter extends FragmentPagerAdapter implements
			ViewPager.OnPageChangeListener {

		private final ViewPager mViewPager;

		public PagerAdapter(ViewPager pager, boolean coupon) {
			super(getSupportFragmentManager());
			mViewPager = pager;
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
			// Keeps every page alive; with 4 images, up to 3 pages on each side stay off screen.
			mViewPager.setOffscreenPageLimit(imagesNames.size() - 1);
			mViewPager.setSaveEnabled(true);
			mViewPager.setCurrentItem(currentPosition);
		}

		@Override
		public int getCount() {
			return imagesNames.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Page 0 becomes a YouTube page when the point has a video. The coupon flag is passed
			// only for page 0.
			if (position == 0 && pointOfInterest.isYouTubeVideo())
				return YouTubeFragment.newInstance(pointOfInterest
						.getYouTubeId());
			else {
				return GalleryImageFragment.newInstance(pointOfInterestId,
						imagesNames.get(position), position, false,
						position == 0 && pointOfInterest.isCoupon());
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Kept for onBackPressed and for the dots.
			currentPosition = position;
			setDotVisible(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	private void fillDotsLayout() {
		if (imagesNames.size() > 1) {
			// Adds dots until there is one per image, counting any children already present. With
			// one image or none, no dots are drawn.
			while (dotsLayout.getChildCount() < imagesNames.size()) {
				View dotLayout = getLayoutInflater().inflate(
						R.layout.layout_pager_dot, dotsLayout, false);
				if (dotLayout != null)
					dotsLayout.addView(dotLayout);
			}
			setDotVisible(currentPosition);
		}
	}

	private void setDotVisible(int index) {
		for (int i = 0; i < dotsLayout.getChildCount(); i++) {
			View child = dotsLayout.getChildAt(i);
			if (child != null) {
				// Only the dot that matches the page shows its inner dot.
				if (i == index)
					child.findViewById(R.id.imageViewInnerDot)
							.setVisibility(View.VISIBLE);
				else
					child.findViewById(R.id.imageViewInnerDot).setVisibility(
							View.INVISIBLE);
			}
		}
	}

	/**
	 * Hilo para dar al ViewPager una altura adecuada a las imágenes
	 */
	private class PagerHeightSetterTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... arg0) {

			int typedValue = 0;
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewPager
					.getLayoutParams();
			if (layoutParams != null)
				typedValue = layoutParams.leftMargin;
			// Pager width is the screen width minus its left margin on both sides; for example,
			// 800 px with a 20 px margin gives 760 px. The height then follows the event photo's
			// height-to-width ratio.
			typedValue = getResources().getDisplayMetrics().widthPixels - typedValue * 2;
			return (int) (getResources().getDimension(
					R.dimen.event_photo_height)
					* typedValue / getResources().getDimension(
					R.dimen.event_photo_width));
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
			// The computed height is written into the pager's existing layout params on the UI
			// thread.
			if (layoutParams != null)
				layoutParams.height = result;
		}
	}
}
